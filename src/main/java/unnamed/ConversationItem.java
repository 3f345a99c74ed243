/*
 * Draws a model's history entries as wrapped lines, each entry a bold header of sender and
 * date/time followed by its text split into runs. updateItems rebuilds the line array from the
 * model at the current width, and paint and sizeChanged redo it and scroll to the end whenever the
 * width changes. traverse moves the focus between focusable runs in the visible lines, loads
 * earlier entries when moving up past the first line, and otherwise scrolls one line. The focused
 * run decides which item command is present: openCommand for kind 1 runs, locationCommand for any
 * other kind.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The entries of a conversation, a line at a time: each with its sender and time, then its
 * text, in which links and numbers (opened with command 37) and locations (command 89) take
 * the focus.
 */
public final class ConversationItem extends CustomItem {

    private ResultPager model;
    private final MessengerController controller;
    private final FilterableListForm form;
    private TextLine[] lines = new TextLine[0];
    /**
     * Index of the first line shown.
     */
    private int top;
    /**
     * -1 means not yet laid out: updateItems then takes the form width, and the next paint
     * relayouts because any real width differs from -1.
     */
    private int layoutWidth = -1;
    /**
     * Last height given by sizeChanged or paint; visibleFrom measures against it.
     */
    private int viewHeight;
    /**
     * For kind 1 its extra is the address string, for kind 2 a BlockedContact.
     */
    private TextSegment focused;
    private final MenuCommand openCommand = new MenuCommand((short) 37, (short) 293, Command.ITEM, 1);
    private final MenuCommand locationCommand = new MenuCommand((short) 89, (short) 293, Command.ITEM, 1);

    public ConversationItem(ResultPager model, MessengerController controller, FilterableListForm form) {
        super(null);
        this.model = model;
        this.controller = controller;
        this.form = form;
        // The first page is loaded before layout, so the item starts with content.
        model.loadNext();
        updateItems();
    }

    public final void setModel(ResultPager model) {
        this.model = model;
        // Lines, top and focus are cleared first so no line index or run from the old model
        // carries over.
        clearState();
        updateItems();
    }

    public final void reload() {
        model.loadNext();
        updateItems();
        scrollToEnd();
        repaint();
    }

    public final void refreshLayout() {
        layoutWidth = -1;
        invalidate();
        repaint();
    }

    public final String getSelectedKey() {
        return focused != null && focused.kind == 1 ? (String) focused.extra : null;
    }

    public final BlockedContact getSelectedItem() {
        return focused != null && focused.kind == 2 ? (BlockedContact) focused.extra : null;
    }

    public final boolean isEmpty() {
        return lines.length == 0;
    }

    public final void resetSelection() {
        setFocused(null);
        updateItems();
        scrollToEnd();
    }

    public final void refreshContents() {
        updateItems();
        repaint();
    }

    public final void clearState() {
        lines = new TextLine[0];
        top = 0;
        setFocused(null);
    }

    /** Lays the model's entries out anew in lines of the current width. */
    public final synchronized void updateItems() {
        int width = layoutWidth > 0 ? layoutWidth : form.getWidth();
        Vector all = new Vector();
        // A null model yields no lines.
        for (int i = 0; model != null && i < model.size(); i++) {
            HistoryEntry message = model.getPage(i).getMessage();
            Vector header = new Vector();
            String sender = message.getSender() != null ? message.getSender() : "";
            header.addElement(new TextSegment(0, sender + " " + DateFormatter.formatDateTime(message.getTime()),
                    Font.STYLE_BOLD, null));
            addLines(all, TextLine.wrapLines(header, width));
            addLines(all, TextLine.wrapLines(segments(message), width));
        }
        lines = new TextLine[all.size()];
        all.copyInto(lines);
        // Keeps top inside the new lines: with 10 lines and top 12, top becomes 9; with no lines
        // it becomes 0.
        if (top >= lines.length) {
            top = Math.max(0, lines.length - 1);
        }
        // A focused run not found among the new lines is cleared, which also removes its command.
        if (focused != null && lineOf(focused) == -1) {
            setFocused(null);
        }
    }

    private static void addLines(Vector all, TextLine[] some) {
        for (int i = 0; i < some.length; i++) {
            all.addElement(some[i]);
        }
    }

    /** The text of an entry as runs: a location as a whole, else words, links and numbers. */
    private static Vector segments(HistoryEntry message) {
        // A location entry becomes one kind 2 run. Other text is split on spaces: plain words
        // gather into one kind 0 run, and a word that address accepts closes that run and becomes
        // its own kind 1 run. For example, "call 555-1234567 now" gives "call ", a link to
        // "tel:555-1234567" and " now ".
        Vector runs = new Vector();
        String text = message.getText() != null ? message.getText() : "";
        if (message.getContact() != null) {
            runs.addElement(new TextSegment(2, text.length() > 0 ? text : message.getContact().name,
                    Font.STYLE_UNDERLINED, message.getContact()));
            return runs;
        }
        StringBuffer plain = new StringBuffer();
        int start = 0;
        // The <= lets the last word be read even when the text does not end in a space; empty text
        // gives one empty word and no run.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String address = address(word);
            if (address != null) {
                if (plain.length() > 0) {
                    runs.addElement(new TextSegment(0, plain.toString(), Font.STYLE_PLAIN, null));
                    plain.setLength(0);
                }
                runs.addElement(new TextSegment(1, word, Font.STYLE_UNDERLINED, address));
                // The space after a link goes into the next plain run, so the gap stays visible.
                plain.append(' ');
            } else {
                plain.append(word).append(' ');
            }
            start = end + 1;
        }
        // A trailing plain run of spaces only is dropped.
        if (plain.toString().trim().length() > 0) {
            runs.addElement(new TextSegment(0, plain.toString(), Font.STYLE_PLAIN, null));
        }
        return runs;
    }

    /** What a word opens: a web address, a phone number to call, or null. */
    static String address(String word) {
        String lower = word.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return word;
        }
        if (lower.startsWith("www.") && word.length() > 4) {
            return "http://" + word;
        }
        int digits = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if (!(c == '+' && i == 0) && c != '-') {
                return null;
            }
        }
        return digits >= 6 ? "tel:" + word : null;
    }

    private int lineOf(TextSegment segment) {
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < lines[i].items.length; j++) {
                if (lines[i].items[j] == segment) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Both commands are removed before one is added, so at most one item command is present at a
     * time.
     */
    private void setFocused(TextSegment segment) {
        focused = segment;
        removeCommand(openCommand);
        removeCommand(locationCommand);
        if (segment != null) {
            addCommand(segment.kind == 1 ? openCommand : locationCommand);
        }
        repaint();
    }

    /** How many lines from the given one fit in the view. */
    private int visibleFrom(int first) {
        int h = 0;
        int n = 0;
        for (int i = first; i < lines.length && h + lines[i].maxHeight <= viewHeight; i++) {
            h += lines[i].maxHeight;
            n++;
        }
        return n;
    }

    private void scrollToEnd() {
        top = lines.length;
        while (top > 0 && visibleFrom(top - 1) == lines.length - top + 1) {
            top--;
        }
    }

    protected final int getMinContentWidth() {
        return form.getWidth();
    }

    protected final int getMinContentHeight() {
        return Font.getDefaultFont().getHeight();
    }

    protected final int getPrefContentWidth(int height) {
        return form.getWidth();
    }

    protected final int getPrefContentHeight(int width) {
        return getPreferredHeight();
    }

    protected final void sizeChanged(int w, int h) {
        viewHeight = h;
        if (w != layoutWidth) {
            layoutWidth = w;
            updateItems();
            scrollToEnd();
        }
    }

    /**
     * Layout runs here as well because paint may come before sizeChanged reports the width.
     */
    protected final synchronized void paint(Graphics g, int w, int h) {
        viewHeight = h;
        if (w != layoutWidth) {
            layoutWidth = w;
            updateItems();
            scrollToEnd();
        }
        int y = 0;
        for (int i = top; i < lines.length && y < h; i++) {
            TextLine line = lines[i];
            int x = 0;
            for (int j = 0; j < line.items.length; j++) {
                TextSegment s = line.items[j];
                // Each run is aligned to the bottom of its line, offset by the line's tallest font
                // minus its own font height.
                int sy = y + line.maxHeight - s.font.getHeight();
                if (isFocused(s)) {
                    g.setColor(Palette.getColor(2));
                    g.fillRect(x, sy, s.width, s.font.getHeight());
                    g.setColor(Palette.getColor(3));
                } else {
                    g.setColor(Palette.getColor(1));
                }
                g.setFont(s.font);
                g.drawString((String) s.content, x, sy, Graphics.LEFT | Graphics.TOP);
                x += s.width;
            }
            y += line.maxHeight;
        }
    }

    /** Whether the run is the focused one or a part of it on another line. */
    private boolean isFocused(TextSegment s) {
        // Follows the next chain, so a link wrapped over several lines is highlighted in every
        // part.
        for (TextSegment p = focused; p != null; p = p.next) {
            if (p == s) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for NONE, so the current focus is kept, and false for left and right. The
     * search starts at the focused run's line, or at the top line going down or the last visible
     * line going up. Only the first line searched starts after the current run.
     */
    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        if (dir != Canvas.UP && dir != Canvas.DOWN) {
            return dir == CustomItem.NONE;
        }
        int step = dir == Canvas.DOWN ? 1 : -1;
        int shown = visibleFrom(top);
        int line = focused != null ? lineOf(focused) : (step == 1 ? top : top + shown - 1);
        TextSegment current = focused;
        for (; line >= top && line < top + shown; line += step) {
            TextSegment next = lines[line].findFocusable(current, step);
            if (next != null) {
                setFocused(next);
                return true;
            }
            current = null;
        }
        // Going up at the very top loads earlier entries and shifts top by the number of new
        // lines, so the view stays on the same lines: with 20 lines growing to 35, top becomes 15.
        if (step == -1 && top == 0 && model.loadPrevious() > 0) {
            int before = lines.length;
            updateItems();
            top = lines.length - before;
        }
        // With nothing focusable left, the view scrolls one line and clears the focus; false is
        // returned only at either end, so the focus can leave the item.
        if (step == 1 ? top + shown < lines.length : top > 0) {
            top += step;
            setFocused(null);
            return true;
        }
        return false;
    }

    protected final void traverseOut() {
        setFocused(null);
    }
}
