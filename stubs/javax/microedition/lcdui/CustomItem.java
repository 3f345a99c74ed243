/*
 * Stands in for MIDP's CustomItem; it takes the place of MicroEmulator 2.0.4's class of the same name on
 * the class path. MicroEmulator's CustomItem never takes focus on a Form, so an item's traverse,
 * traverseOut and keyPressed are never called and no list row can be selected. As on the phone, this
 * one is focusable: gaining focus calls traverse, losing it traverseOut, and Up/Down on a focused item
 * go to traverse, which keeps the focus by returning true. Its minimum height is its label's and
 * getMinContentHeight(). Otherwise as MicroEmulator's.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {
    protected static final int TRAVERSE_HORIZONTAL = 1;
    protected static final int TRAVERSE_VERTICAL = 2;
    protected static final int KEY_PRESS = 4;
    protected static final int KEY_RELEASE = 8;
    protected static final int KEY_REPEAT = 0x10;
    protected static final int POINTER_PRESS = 0x20;
    protected static final int POINTER_RELEASE = 0x40;
    protected static final int POINTER_DRAG = 0x80;
    protected static final int NONE = 0;

    int width;
    int height;

    protected CustomItem(String label) {
        super(label);
    }

    public int getGameAction(int keyCode) {
        return Display.getGameAction(keyCode);
    }

    protected final int getInteractionModes() {
        return TRAVERSE_VERTICAL | KEY_PRESS;
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected void hideNotify() {
    }

    protected final void invalidate() {
        repaintOwner();
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected abstract void paint(Graphics g, int w, int h);

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected final void repaint() {
        super.repaint();
    }

    protected final void repaint(int x, int y, int w, int h) {
        super.repaint();
    }

    protected void showNotify() {
    }

    protected void sizeChanged(int w, int h) {
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    int paint(Graphics g) {
        width = getPrefContentWidth(-1);
        height = getPrefContentHeight(-1);
        super.paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, width, height);
        return height;
    }

    int getHeight() {
        return super.getHeight() + height;
    }

    public int getMinimumHeight() {
        return super.getHeight() + getMinContentHeight();
    }

    boolean isFocusable() {
        return true;
    }

    void setFocus(boolean focus) {
        boolean had = hasFocus();
        super.setFocus(focus);
        if (focus && !had) {
            traverse(NONE, width, height, new int[] {0, 0, width, height});
        } else if (!focus && had) {
            traverseOut();
        }
    }

    /** The Form's traversal: 0 keeps the focus here, Integer.MAX_VALUE lets it move on. */
    int traverse(int gameAction, int top, int bottom, boolean hasFocus) {
        if (!hasFocus) {
            return 0;
        }
        return traverse(gameAction, width, height, new int[] {0, 0, width, height}) ? 0 : Integer.MAX_VALUE;
    }
}
