/*
 * Lays a sequence of text and image segments into lines no wider than a given width. wrapLines
 * places kind 4 segments whole and splits the others through TextWrapper, linking the pieces of
 * one kind 1 or 2 segment through previous and next; findFocusable then treats only each chain's
 * first piece as a focus target. Each line keeps its segments in an array with the height of its
 * tallest one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class TextLine {
    TextSegment[] items;
    short maxHeight;

    private TextLine(Vector lineItems) {
        this.items = new TextSegment[lineItems.size()];
        lineItems.copyInto(this.items);
        this.maxHeight = maxItemHeight(this.items);
    }

    /**
     * Kind 4 segments use their Image height, 0 when content is null, and others their font
     * height; an empty line gets 0.
     */
    private static short maxItemHeight(TextSegment[] lineItems) {
        short max = 0;
        for (int i = 0; i < lineItems.length; i++) {
            TextSegment ti = lineItems[i];
            int height = 0;
            switch (ti.kind) {
                case 4:
                    if (ti.content != null) {
                        height = ((Image) ti.content).getHeight();
                    }
                    break;
                default:
                    height = ti.font.getHeight();
                    break;
            }
            if (height > (int) max) {
                max = (short) height;
            }
        }
        return max;
    }

    public final TextSegment findFocusable(TextSegment current, int direction) {
        int found = -1;
        int index;
        if (current != null) {
            for (index = 0; index < this.items.length; ++index) {
                if (this.items[index] == current) {
                    found = index;
                    break;
                }
            }

            // If current is not on this line found stays -1, so direction 1 starts at 0 and
            // direction -1 starts at -2 and returns null.
            index = found + direction;
        } else if (direction == 1) {
            index = 0;
        } else {
            index = this.items.length - 1;
        }

        // only the first segment of a kind 1 or 2 item can take focus
        for (; index >= 0 && index < this.items.length; index += direction) {
            current = this.items[index];
            if ((current.kind == 1 || current.kind == 2) && current.previous == null) {
                return current;
            }
        }

        return null;
    }

    public static TextLine[] wrapLines(Vector source, int maxWidth) {
        Vector lines;
        lines = new Vector();
        Vector lineItems = new Vector();
        int lineWidth = 0;

        for (int i = 0; i < source.size(); i++) {
            TextSegment item = (TextSegment) source.elementAt(i);
            TextSegment prev = null;
            if (item.kind == 4) {
                item.prepare();
                // With maxWidth 100 and 60 used, an image 50 wide exceeds the remaining 40, so the
                // line is closed and the image starts the next one.
                if (item.width > maxWidth - lineWidth) {
                    lines.addElement(new TextLine(lineItems));
                    lineItems.removeAllElements();
                    lineWidth = 0;
                }

                lineItems.addElement(item);
                lineWidth += item.width;
            } else {
                Font font = item.font;
                String text = (String) item.content;
                String[] segments = TextWrapper.wrap(
                        text, item.font, maxWidth, lineWidth);

                // Empty text still yields one blank piece, so the item keeps a segment and the
                // last-piece step below always runs.
                if (segments.length == 0) {
                    segments = new String[] {" "};
                }

                if (font.stringWidth(segments[0]) > maxWidth - lineWidth) {
                    lines.addElement(new TextLine(lineItems));
                    lineItems.removeAllElements();
                    lineWidth = 0;
                }

                // Every piece but the last ends its line; the last stays open so following items
                // can share it.
                for (int s = 0; s < segments.length - 1; s++) {
                    TextSegment ti = new TextSegment(
                            item.kind, segments[s],
                            item.flags, item.extra);
                    ti.prepare();
                    lineItems.addElement(ti);
                    lines.addElement(new TextLine(lineItems));
                    // TextLine copies the vector into its own array, so clearing lineItems
                    // afterwards leaves the flushed line intact.
                    lineItems.removeAllElements();
                    lineWidth = 0;

                    if (prev != null) {
                        prev.next = ti;
                        ti.previous = prev;
                    }

                    // Only kind 1 and 2 pieces are chained; prev is reset for each source item, so
                    // chains never cross items.
                    if (item.kind == 1 || item.kind == 2) {
                        prev = ti;
                    }
                }

                if (segments.length > 0) {
                    TextSegment last = new TextSegment(
                            item.kind,
                            segments[segments.length - 1],
                            item.flags, item.extra);
                    last.prepare();
                    lineItems.addElement(last);
                    lineWidth += last.width;

                    if (prev != null) {
                        prev.next = last;
                        last.previous = prev;
                    }
                }
            }
        }

        if (lineItems.size() > 0) {
            lines.addElement(new TextLine(lineItems));
        }

        TextLine[] result = new TextLine[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
