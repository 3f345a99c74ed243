package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A message as a page of the history, and the breaking of text into lines that fit a width.
 */
public final class TextWrapper {

    private final HistoryEntry message;

    public TextWrapper(HistoryEntry message) {
        this.message = message;
    }

    public final HistoryEntry getMessage() {
        return message;
    }

    /**
     * Breaks text into lines of at most width pixels, the first line having
     * firstLineUsed pixels less; lines break at spaces where they can, always
     * at a line feed, and inside a word too long for a line.
     */
    public static String[] wrap(String text, Font font, int width, int firstLineUsed) {
        // Empty text gives an empty array, and a line feed at the very end adds no empty line
        // after it.
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        // Only the first line is narrowed: with width 100 and firstLineUsed 30 it gets 70 pixels,
        // and later lines get 100.
        int room = width - firstLineUsed;
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= room) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next;
            // A line feed ends the line and is skipped rather than kept in it.
            if (end >= length || text.charAt(end) == '\n') {
                next = end + 1;
            } else if (lastSpace >= 0) {
                // The line ends before its last space, and that space is dropped.
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end == start && room == width) {
                // not even one character fits: it takes a line of its own
                end = start + 1;
                next = end;
            } else if (room < width) {
                // the word does not fit after what the first line holds: it starts the next line
                end = start;
                next = start;
            } else {
                // A word wider than a whole line is cut where it stops fitting and goes on in the
                // next line.
                next = end;
            }
            lines.addElement(text.substring(start, end));
            start = next;
            room = width;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
