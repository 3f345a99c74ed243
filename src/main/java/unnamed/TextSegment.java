package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A run of text of one kind on a line of a conversation: 0 plain text, 1 a link or number,
 * 2 a location, 4 an image; a run broken over lines is chained by previous and next.
 */
final class TextSegment {
    final int kind;
    final Object content;
    final int flags;
    final Object extra;
    final Font font;
    int width;
    TextSegment previous;
    TextSegment next;

    /**
     * @param flags the font style of the text
     * @param extra what the run stands for: the address of a link or number, the location
     */
    TextSegment(int kind, String text, int flags, Object extra) {
        this.kind = kind;
        this.content = text;
        this.flags = flags;
        this.extra = extra;
        this.font = Font.getFont(Font.FACE_SYSTEM, flags, Font.SIZE_SMALL);
    }

    final void prepare() {
        width = font.stringWidth((String) content);
    }
}
