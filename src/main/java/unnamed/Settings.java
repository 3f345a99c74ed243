/*
 * Mutable record of a kind, name, description, show value, label and enabled flag, read and
 * written through plain getters and setters.
 */
package unnamed;

public final class Settings {
    /**
     * kind and show start at -1, strings at null and enabled at false, so an unset value reads as
     * -1 unless a caller stores -1 itself.
     */
    private int kind = -1;
    private String name = null;
    private String description = null;
    private int show = -1;
    private String label = null;
    private boolean enabled = false;

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getKind() {
        return this.kind;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final int getShow() {
        return this.show;
    }

    public final void setShow(int show) {
        this.show = show;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String value) {
        this.label = value;
    }

    public final void setEnabled(boolean flag) {
        this.enabled = flag;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
