package unnamed;

public abstract class NamedOwnedItem implements ValueProvider2 {

    private ErrorPacket model = null;
    private String name = null;
    private String subtitle = null;
    private String path = null;
    private String summary = null;

    public final ErrorPacket getModel() {
        return this.model;
    }

    public final boolean hasModel() {
        if (this.model != null) {
            return true;
        }
        return false;
    }

    public final void setModel(ErrorPacket p) {
        this.model = p;
    }

    public final String getId() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getType() {
        return this.subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getTo() {
        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getFrom() {
        return this.summary;
    }

    public final void setSummary(String summary) {
        this.summary = summary;
    }
}
