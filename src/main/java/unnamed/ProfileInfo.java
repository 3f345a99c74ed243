/*
 * A plain mutable holder for three strings: sender, body and thread. Each is null until set, and
 * the getters return exactly what the setters stored, without checks.
 */
package unnamed;

/**
 * Represents a received chat message.
 */
public final class ProfileInfo {

    private String from = null;

    private String body = null;

    private String thread = null;

    public final String getFrom() {
        return from;
    }

    public final void setFrom(String from) {
        this.from = from;
    }

    public final String getBody() {
        return body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getThread() {
        return thread;
    }

    public final void setThread(String thread) {
        this.thread = thread;
    }

}
