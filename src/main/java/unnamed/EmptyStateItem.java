/*
 * Draws one localized message horizontally centered across the form's width, sized to a single
 * line of the default font, and passes released keys as game actions to SortableForm.handleAction.
 * The focused flag lets traversal claim focus once and then release it.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Custom item showing a horizontally centered message, e.g. for an empty list.
 */
public final class EmptyStateItem extends CustomItem {

    private final Font font;
    private boolean focused;
    private final SortableForm form;

    public EmptyStateItem(final SortableForm form) {
        super(null);
        this.form = form;
        font = Font.getDefaultFont();
    }

    protected final int getMinContentHeight() {
        return font.getHeight();
    }

    protected final int getMinContentWidth() {
        // The item matches the form's width so centering is relative to the whole row; the cast
        // requires the SortableForm to be a Form.
        return ((Form) form).getWidth();
    }

    protected final int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    protected final int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    protected final void paint(Graphics gr, int w, int h) {
        String displayString = LocalStrings.getLocalized( 55 );
        gr.setFont(font);
        gr.setColor( Palette.getColor( 1 ) );
        // The x offset is half the free space: with w 240 and text width 100, x is 70; text wider
        // than w gives a negative x.
        gr.drawString(displayString, (w - font.stringWidth(displayString)) / 2, 0, Graphics.LEFT | Graphics.TOP);
    }

    protected final void keyReleased(int keyCode) {
        int action;

        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }

        SortableForm.handleAction(form, this, action);
    }

    protected final boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visRect) {
        // The first traverse claims focus; a repeated call while focused returns false so focus
        // moves on.
        if (focused) {
            return false;
        }

        focused = true;

        return true;
    }

    protected final void traverseOut() {
        focused = false;
    }
}
