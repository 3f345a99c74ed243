/*
 * List row for a ChatSource entry that shows a label, date and size line plus an icon, and that
 * can be sorted against other rows. When the owning form provides a thumbnail service, the icon is
 * requested from it and delivered later through onImage; otherwise it is loaded once from imgPath.
 * Showing and hiding the row toggles the thumbnail request's visibility. Key releases and focus
 * moves are passed back to the owning form.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class EntryItem extends MarkableListItem
        implements ImageCallback {

    private final ChatSource entry;
    private final SortableForm owner;
    private final QueueTask thumbnail;
    private Image defaultIcon;
    /**
     * 1 when the entry has a directory file, 0 otherwise; getRank puts higher ranks first.
     */
    public byte rank;

    /**
     * The thumbnail request gets rank + 1 and this item as its callback. Without a thumbnail
     * service, a null imgPath skips loading, and an IOException while loading leaves the icon
     * unset.
     */
    private EntryItem(SortableForm owner, ChatSource entry, String imgPath, byte t) {
        super(owner, entry.getFile() != null &&
                entry.getFile().isDirectory());
        this.owner = owner;
        this.entry = entry;
        FileEntry file = entry.getFile();
        if (file == null || !file.isDirectory())
            rank = 0;
        else
            rank = 1;
        if (SortableForm.getThumbnails(owner) != null) {
            thumbnail = SortableForm.getThumbnails(owner).requestThumbnail(entry.getFile(), imgPath, this, rank + 1);
        } else {
            try {
                if (imgPath != null) {
                    setIcon(Image.createImage(imgPath));
                }
            } catch (IOException ignored) { }
            thumbnail = null;
        }
    }

    EntryItem(SortableForm owner, ChatSource entry, String imgPath) {
        this(owner, entry, imgPath, (byte) 0);
    }

    public final void onImage(Image img) {
        setIcon(img);
    }

    public final FileEntry getFile() {
        return entry.getFile();
    }

    // sortBy: 1 name, 2 modified time, 3 format, 4 size
    public final int getRank(MarkableListItem m, short sortBy, boolean reverse) {
        final EntryItem other = (EntryItem) m;
        final ChatSource a, b;
        a = this.entry;
        b = other.entry;
        final FileEntry first = this.entry.getFile();
        final FileEntry second = ((EntryItem) m).entry.getFile();
        String ord1, ord2;
        long time1, time2;
        int ret;
        if (first != null && second != null) {
            if (this.rank > other.rank)
                return -1;
            if (this.rank < other.rank)
                return 1;
        }
        ord1 = ord2 = null;
        time1 = time2 = -1;
        switch (sortBy) {
            case 1:
                ord1 = a.getLabel().toLowerCase();
                ord2 = b.getLabel().toLowerCase();
                break;
            case 2:
                time1 = a.getModifiedTime();
                time2 = b.getModifiedTime();
                break;
            case 3:
                // Rows without files compare equal by format.
                if (first != null && second != null) {
                    ord1 = first.getFormat();
                    ord2 = second.getFormat();
                } else {
                    ord1 = ord2 = "";
                }
                break;
            case 4:
                time1 = a.getSize();
                time2 = b.getSize();
                break;
            default:
                return 0;
        }
        if (ord1 != null && ord2 != null) {
            ret = ord1.compareTo(ord2);
        } else {
            if (time1 == time2) {
                ret = 0;
            } else if (time1 < time2) {
                ret = -1;
            } else {
                ret = 1;
            }
        }
        return reverse ? -ret : ret;
    }

    /**
     * Returns null when there is no file or it no longer exists. Directories get seven strings and
     * files nine, the last pair adding localized text 90 and the format.
     */
    public final String[] getTexts() {
        final FileEntry entry2 = getFile();
        if (entry2 != null && entry2.exists()) {
            if (entry2.isDirectory()) {
                return new String[] {
                    entry2.getLabel(),
                    LocalStrings.getLocalized(92),
                    entry2.getLabel(),
                    LocalStrings.getLocalized(93),
                    entry2.getSizeText(),
                    LocalStrings.getLocalized(91),
                    DateFormatter.formatDateTime(entry2.getModifiedTime())
                };
            } else {
                return new String[] {
                    entry2.getLabel(),
                    LocalStrings.getLocalized(92),
                    entry2.getLabel(),
                    LocalStrings.getLocalized(93),
                    entry2.getSizeText(),
                    LocalStrings.getLocalized(91),
                    DateFormatter.formatDateTime(entry2.getModifiedTime()),
                    LocalStrings.getLocalized(90),
                    entry2.getFormat()
                };
            }
        }
        return null;
    }

    /**
     * A null image falls back to defaultIcon. When there is a thumbnail request, its image field
     * is kept equal to what is shown, including null.
     */
    public final void setIcon(Image img) {
        if (thumbnail != null) {
            if (img == null) {
                super.setIcon(defaultIcon);
                thumbnail.image = null;
            } else {
                super.setIcon(img);
                thumbnail.image = img;
            }
        } else {
            if (img == null) {
                super.setIcon(defaultIcon);
            } else {
                super.setIcon(img);
            }
        }
    }

    /**
     * Only takes effect while no icon is set, so a thumbnail that has already arrived is not
     * replaced, and defaultIcon is then left unchanged.
     */
    public final void setDefaultImage(Image img) {
        if (icon == null) {
            defaultIcon = img;
            super.setIcon(img);
        }
    }

    protected final void showNotify() {
        if (thumbnail != null) {
            thumbnail.setVisible(true);
        }
    }

    protected final void hideNotify() {
        if (thumbnail != null) {
            thumbnail.setVisible(false);
        }
    }

    /**
     * A negative size or date leaves that slot null in the text array.
     */
    public final void refreshLabels() {
        String sizeT = null, dateT = null;
        final String topLine = entry.getLabel();
        final long size = entry.getSize();
        final long date = entry.getModifiedTime();
        if (size >= 0) { sizeT = FileEntry.formatSize(size); }
        if (date >= 0) { dateT = DateFormatter.formatDate(date); }
        setTexts(new String[] { topLine, dateT, sizeT });
    }

    protected final void keyReleased(int keyCode) {
        final int action;
        try {
            // Key codes with no game action throw here, and those key releases are ignored.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) { return; }
        SortableForm.handleAction(owner, this, action);
    }

    protected final boolean traverse(int dir, int vw, int vh, int[] vRect) {
        // The owner's commands are updated only after the superclass has moved the focus.
        final boolean b = super.traverse(dir, vw, vh, vRect);
        owner.updateCommands();
        return b;
    }
}
