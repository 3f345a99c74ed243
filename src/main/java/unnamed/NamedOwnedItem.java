/*
 * Provides an abstract base that stores an id, a type, to and from addresses, and an optional
 * error packet. All of them are null until set.
 */
package unnamed;

public abstract class NamedOwnedItem implements ValueProvider2 {

    private ErrorPacket error = null;
    private String id = null;
    private String type = null;
    private String to = null;
    private String from = null;

    public final ErrorPacket getError() {
        return this.error;
    }

    /**
     * An item counts as failed exactly when an error packet is set, and setError(null) clears that
     * state.
     */
    public final boolean hasError() {
        if (this.error != null) {
            return true;
        }
        return false;
    }

    public final void setError(ErrorPacket error) {
        this.error = error;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getTo() {
        return this.to;
    }

    public final void setTo(String to) {
        this.to = to;
    }

    public final String getFrom() {
        return this.from;
    }

    public final void setFrom(String from) {
        this.from = from;
    }
}
