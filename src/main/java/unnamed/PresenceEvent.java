/*
 * Presence fields handed on through the event bus, which getValue marks as kind 9; -1 marks an
 * unset code or show.
 */
package unnamed;

public final class PresenceEvent implements ValueProvider2 {
    public String id = null;
    public int statusCode = -1;
    public String from = null;
    public String statusText = null;
    public int show = -1;
    public StatusInfo caps = null;
    public OptionHolder photoUpdate = null;

    public final int getValue() {
        return 9;
    }
}
