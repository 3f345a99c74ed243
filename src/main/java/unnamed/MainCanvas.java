package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable contact list canvas.
 * Shows a top bar, the account's own status row and the contacts below.
 * Supports scroll bar for long lists.
 */
public final class MainCanvas extends Canvas implements Listener {

    // Spacing constants loaded from string table
    private static final int imageMargin = StringTable.getInstance().getDecimalInt("cv_image_margin");
    private static final int scrollbarMargin = StringTable.getInstance().getDecimalInt("cv_scrollbar_margin");
    private static final int leftMargin = StringTable.getInstance().getDecimalInt("cv_left_margin");
    /**
     * Read again in the constructor, where a failure keeps the value from this initializer.
     */
    private int topBarMargin = StringTable.getInstance().getDecimalInt("cv_top_bar_margin");
    public static final int topBarTextColor = StringTable.getInstance().getHexInt("cv_top_bar_text_color");

    /** Number of non-item rows (the account row, plus the add row when online) */
    private int extraRows;

    /** Row index where the first item starts */
    private int firstRow;

    private final Font titleFont;
    private final Font subtitleFont;

    /** Source of the contacts */
    private final ChatManager contactStore;

    /** Cursor to iterate through the contacts */
    private final MessageCursor contactCursor;

    /**
     * Currently selected item index, counting the first non-item entry as index
     * 0.
     */
    private int selectedIndex;

    /**
     * Row index drawn first below the top bar, counted the same way as selectedIndex.
     */
    private int scrollOffset;

    /**
     * Number of whole rows that fit below the top bar image; fixed at construction.
     */
    private final int visibleRows;

    private final MenuCommand chatCommand;
    private final MenuCommand blankCommand;
    private final MenuCommand addContactMenuCommand;
    private final MenuCommand deleteCommand;
    private final MenuCommand signOutCommand;
    private final MenuCommand myStatusCommand;
    private final MenuCommand addContactCommand;
    private final MenuCommand changeStatusCommand;
    private final MenuCommand signInCommand;
    private final MenuCommand signInMenuCommand;
    private final MenuCommand profileCommand;
    private final MenuCommand infoCommand;
    private final MenuCommand shareCommand;
    private final MenuCommand callCommand;
    private final MenuCommand closeChatCommand;

    /** Displayed contacts */
    private final Vector items;
    private final ScrollBar scrollBar;
    private AccountSettings selectionSource;
    /**
     * Scrolls the selected row's subtitle when it is too wide; non-null only while it is running.
     */
    private RepaintTask ticker = null;
    private final Vector imageCache; // ImageEntry
    /**
     * Which command set is installed (1 to 6), so a set is swapped only when the kind of selected
     * row changes.
     */
    private int commandState;

    private final MessengerController controller;

    // Top bar images for the top item
    private Image placeholderImage = null;
    private Image topBarImage = null;
    private Image logoImage = null;
    private Image indicatorLeftImage = null;
    private Image indicatorRightImage = null;

    /**
     * Creates an MainCanvas for the given contact store and controller.
     *
     * @param contactStore    store of the contacts to display
     * @param controller      controller for navigation
     * @param selectionSource account shown in the first row
     */
    public MainCanvas(final ChatManager contactStore, final MessengerController controller,
                          final AccountSettings selectionSource) {
        super();
        this.contactStore = contactStore;
        this.controller = controller;
        this.selectionSource = selectionSource;
        // -1 matches no set, so the first updateCommands always installs one.
        this.commandState = -1;

        // Load top bar images for status icons
        try {
            topBarImage = Image.createImage("/topbar_empty.png");
            logoImage = Image.createImage("/topbar_logo.png");
            indicatorLeftImage = Image.createImage("/topbar_indi_left.png");
            indicatorRightImage = Image.createImage("/topbar_indi_right.png");
        } catch (IOException e) {
        }

        // A missing or malformed entry keeps the value from the field initializer.
        try {
            topBarMargin = StringTable.getInstance().getDecimalInt("cv_top_bar_margin");
        } catch (Exception e) {
        }

        contactCursor = contactStore.getCursor();

        items = new Vector<Contact2>();
        scrollBar = new ScrollBar(true);
        imageCache = new Vector<ImageEntry>(10);

        // Not full screen, so the commands stay visible.
        setFullScreenMode(false);

        // Add static commands
        addCommand(new MenuCommand((short) 99, (short) 282, 7, 1));
        addCommand(new MenuCommand((short) 29, (short) 299, 1, 100));
        addCommand(new MenuCommand((short) 30, (short) 283, 1, 101));
        addCommand(new MenuCommand((short) 31, (short) 291, 1, 102));
        addCommand(new MenuCommand((short) 27, (short) 171, 1, 8));

        chatCommand = new MenuCommand((short) 4, (short) 29, 8, 1);
        blankCommand = new MenuCommand((short) -1, "\u00a0", 4, 1);
        changeStatusCommand = new MenuCommand((short) 22, (short) 25, 4, 1);
        addContactCommand = new MenuCommand((short) 9, (short) 276, 4, 1);
        signInCommand = new MenuCommand((short) 26, (short) 41, 4, 1);
        addContactMenuCommand = new MenuCommand((short) 9, (short) 7, 1, 7);
        deleteCommand = new MenuCommand((short) 10, (short) 51, 1, 10);
        signInMenuCommand = new MenuCommand((short) 26, (short) 105, 1, 2);
        profileCommand = new MenuCommand((short) 36, (short) 145, 1, 3);
        myStatusCommand = new MenuCommand((short) 22, (short) 225, 1, 2);
        signOutCommand = new MenuCommand((short) 6, (short) 134, 1, 11);
        infoCommand = new MenuCommand((short) 25, (short) 272, 1, 3);
        shareCommand = new MenuCommand((short) 33, (short) 204, 1, 5);
        callCommand = new MenuCommand((short) 35, (short) 21, 1, 8);
        closeChatCommand = new MenuCommand((short) 38, (short) 56, 1, 9);

        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        subtitleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Compute visible row count to fill the canvas height
        int rowHeight = BorderImages.getTypeHeight(3);
        // Partial rows are not counted, e.g. height 320, top bar 40, row 56 gives 280 / 56 = 5
        // rows.
        if (topBarImage != null) {
            visibleRows = (getHeight() - topBarImage.getHeight()) / rowHeight;
        } else {
            visibleRows = getHeight() / rowHeight;
        }

        // The list is filled before the controller can call back into this canvas.
        reload();
        controller.setListener(this);
    }

    public final Contact2 getSelectedContact() {
        Contact2 item = null;

        synchronized (items) {
            // Row 0 (the account) and the add row after the items give a negative or too-large
            // index and so return null.
            int index = selectedIndex - firstRow;

            if (index >= 0 && index < items.size()) {
                item = (Contact2) items.elementAt(index);
            }
        }

        return item;
    }

    public final void selectItem(final Contact2 selectedItem) {
        if (selectedItem == null) {
            return;
        }

        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (selectedItem.equals((Contact2) items.elementAt(i))) {
                    selectedIndex = i + firstRow;
                    // The selected row goes to the top of the view when enough rows follow it;
                    // otherwise the last page is shown. E.g. 20 items plus 2 extra rows is 22
                    // rows, with 5 visible: selecting row 20 sets scrollOffset to 22 - 5 = 17.
                    if (items.size() + extraRows > visibleRows) {
                        if ((items.size() + extraRows - (selectedIndex + 1)) >= visibleRows) {
                            scrollOffset = selectedIndex;
                        } else {
                            scrollOffset = items.size() + extraRows - visibleRows;
                        }
                    } else {
                        scrollOffset = 0;
                    }

                    break;
                }
            }
        }
        // Visually select the requested item

        updateCommands();
    }

    private Image getPlaceholderImage() {
        if (placeholderImage == null) {
            placeholderImage = Contact2.getDefaultAvatar();
        }

        return placeholderImage;
    }

    private void reload() {
        synchronized (items) {
            // The loop runs getUnreadCount times; null entries and non-contacts are skipped, so
            // items may end up shorter.
            int size = contactStore.getUnreadCount();
            contactCursor.lastId = -1;
            selectedIndex = 0;
            scrollOffset = 0;
            final boolean isOnline = controller.isOnline();

            for (int i = 0; i < size; i++) {
                Contact2 item = contactCursor.fetchNext();

                if (item != null && item.isContact()) {
                    // Offline, every contact shows status 3 without text or location, the same
                    // status the account row uses when offline.
                    if (!isOnline) {
                        item.setStatus( 3 );
                        item.setPresenceText( null );
                        item.setLocation( null );
                    }

                    items.addElement(item);
                }
            }

            sortItems();
            updateCommands();
        }
    }

    /**
     * Remove presence information from the items and re-sort them.
     */
    public final void unloadItems() {
        synchronized (items) {
            final int size = items.size();

            for (int i = 0; i < size; i++) {
                Contact2 item = (Contact2) items.elementAt(i);
                item.setStatus( 3 );
                item.setPresenceText( null );
                item.setLocation( null );
            }

            sortItems();
        }
    }

    public final void updateCommands() {
        // Row 0 is the account row, the items follow;
        // when online a last row for adding a conversation is appended.
        firstRow = 1;
        // firstRow is always 1; extraRows becomes 2 when online because of the add row.
        extraRows = firstRow;

        if (controller.isOnline()) {
            extraRows++;
        }

        final int totalRows = items.size() + extraRows;
        if (selectedIndex >= totalRows) {
            selectedIndex = totalRows - 1;
        }

        final Contact2 selection = getSelectedContact();

        if (controller.isOnline()) {
            // Each branch runs only when the state changes, so repeated updates for the same kind
            // of row leave the command set alone.
            if ((selectedIndex == 0) && (commandState != 1)) {
                commandState = 1;
                removeListCommands();
                addCommand(changeStatusCommand);
                removeCommand(chatCommand);
                removeCommand(addContactCommand);
                removeCommand(signInCommand);
                removeCommand(blankCommand);

                addCommand(profileCommand);
            } else if ((selectedIndex == firstRow + items.size()) && (commandState != 2)) {
                commandState = 2;
                removeListCommands();
                addCommand(addContactCommand);
                removeCommand(chatCommand);
                removeCommand(changeStatusCommand);
                removeCommand(signInCommand);
                removeCommand(blankCommand);

                addCommand(myStatusCommand);
            } else if ((selection != null) && (selection.isOnlineStatus()) && (commandState != 3)) {
                commandState = 3;
                removeListCommands();

                addCommand(deleteCommand);
                addCommand(myStatusCommand);
                addCommand(infoCommand);
                addCommand(shareCommand);
                addCommand(addContactMenuCommand);
                addCommand(closeChatCommand);
            } else if ((selection != null) && (!selection.isOnlineStatus()) && (commandState != 4)) {
                commandState = 4;
                removeListCommands();

                addCommand(deleteCommand);
                addCommand(myStatusCommand);
                addCommand(infoCommand);
                addCommand(shareCommand);
                addCommand(addContactMenuCommand);
            }

            // These two commands are added on every online update; adding a command that is
            // already present has no effect.
            addCommand(addContactMenuCommand);
            addCommand(signOutCommand);
        } else {
            if (selectedIndex == 0 && commandState != 5) {
                commandState = 5;
                removeListCommands();
                addCommand(signInCommand);

                removeCommand(chatCommand);
                removeCommand(changeStatusCommand);
                removeCommand(addContactCommand);
                removeCommand(blankCommand);

                addCommand(profileCommand);
            } else if (selection != null && commandState != 6) {
                commandState = 6;
                removeListCommands();

                addCommand(signInMenuCommand);
                addCommand(infoCommand);
                addCommand(profileCommand);
            }
        }

        // These run on every call whatever the state: status type 1 shows a blank command in place
        // of chat.
        if (selection != null) {
            if (selection.getStatusType() == 1) {
                addCommand(blankCommand);
                removeCommand(chatCommand);
            } else {
                addCommand(chatCommand);
                removeCommand(blankCommand);
            }

            removeCommand(changeStatusCommand);
            removeCommand(addContactCommand);
            removeCommand(signInCommand);

            // The call command is shown only if the phone or mobile number has non-blank text.
            addCommandIfHasText(selection, this, callCommand);
        }
    }

    public static void addCommandIfHasText(final Contact2 item, final Displayable viewer, final Command command) {
        String phone = item.getPhone();
        String val = item.getMobile();

        if (((phone != null) && (phone.trim().length() > 0)) || ((val != null) && val.trim().length() > 0)) {
            viewer.addCommand(command);
        } else {
            viewer.removeCommand(command);
        }
    }

    /**
     * Removing a command that is not present has no effect, so this is safe in any state.
     */
    private void removeListCommands() {
        removeCommand(addContactMenuCommand);
        removeCommand(deleteCommand);
        removeCommand(signOutCommand);
        removeCommand(myStatusCommand);
        removeCommand(infoCommand);
        removeCommand(shareCommand);
        removeCommand(callCommand);
        removeCommand(signInMenuCommand);
        removeCommand(closeChatCommand);
        removeCommand(profileCommand);
    }

    public final void setSelectionSource(final AccountSettings selectionSource) {
        this.selectionSource = selectionSource;
    }

    /** Shows the account anew in the first row, its picture read again. */
    public final void updateSelection(final AccountSettings account) {
        // The old thumbnail is evicted first, so the next paint reads the account's picture again.
        evictItemImage(account);
        setSelectionSource(account);
        repaint();
    }

    public final String getLocation() {
        if (selectionSource != null) {
            return selectionSource.getLocation();
        }

        return null;
    }

    protected final void keyPressed(final int keyCode) {
        try {
            UserActivity.notifyInput();
            // Throws IllegalArgumentException for a key code that is not valid; the catch below
            // then ignores the key.
            final int action = getGameAction(keyCode);
            // Any key stops the subtitle scrolling, because the selection or the list may move.
            cancelTicker();

            if (action == Canvas.UP) {
                synchronized (items) {
                    final int totalRows = items.size() + extraRows;
                    // Moving up from row 0 wraps to the last row and scrolls to the last page,
                    // e.g. 22 rows with 5 visible gives offset 17.
                    if (selectedIndex == 0) {
                        selectedIndex = totalRows - 1;
                        if (totalRows > visibleRows) {
                            scrollOffset = totalRows - visibleRows;
                        }
                    } else {
                        // Leaving the top visible row scrolls up by one.
                        if (scrollOffset == selectedIndex) {
                            scrollOffset--;
                        }
                        selectedIndex--;
                    }
                }
                updateCommands();
                repaint();
            } else if (action == Canvas.DOWN) {
                synchronized (items) {
                    final int totalRows = items.size() + extraRows;
                    // Moving down from the last row wraps to the top.
                    if (selectedIndex == (totalRows - 1)) {
                        selectedIndex = 0;
                        scrollOffset = 0;
                    } else {
                        // Leaving the bottom visible row scrolls down by one.
                        if (selectedIndex == (scrollOffset + visibleRows - 1)) {
                            scrollOffset++;
                        }
                        selectedIndex++;
                    }
                }
                updateCommands();
                repaint();
            } else if (action == Canvas.RIGHT) {
                controller.nextConversation();
            } else if (action == Canvas.LEFT) {
                controller.previousConversation();
            }

            repaint();
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    protected final void keyRepeated(final int keyCode) {
        // Held keys act as repeated presses, so the selection keeps moving.
        keyPressed(keyCode);
    }

    /* Simple insertion sort */
    private void sortItems() {
        // Higher getStatus values come first, then display names in case-insensitive order. Equal
        // rows keep their order, because elements shift only when result > 0.
        for (int j = 1; j <= items.size() - 1; j++) {
            Contact2 item = (Contact2) items.elementAt(j);
            int i = j - 1;
            while (i >= 0) {
                Contact2 tmpItem = (Contact2) items.elementAt(i);
                int result;
                if (tmpItem.getStatus() > item.getStatus()) {
                    result = -1;
                } else if (tmpItem.getStatus() < item.getStatus()) {
                    result = 1;
                } else {
                    result = tmpItem.getDisplayName().toLowerCase().compareTo(item.getDisplayName().toLowerCase());
                }
                if (result > 0) {
                    items.setElementAt(items.elementAt(i), i + 1);
                } else {
                    break;
                }
                i--;
            }
            items.setElementAt(item, i + 1);
        }
    }

    protected final void paint(final Graphics g) {
        // In right-to-left mode the scroll bar is on the left and images and text are mirrored.
        final boolean rtlOn = MiscUtil.isLocalFlagSet();
        int hMargin = leftMargin;
        // The scroll bar's width includes a margin on each side.
        int scrollBarWidth = 2 * scrollbarMargin + scrollBar.getBarWidth();
        int itemWidth = getWidth() - hMargin - scrollBarWidth;
        int rowHeight = BorderImages.getTypeHeight(3);

        // A repaint of just the ticker's clip redraws only the selected row, without its avatar,
        // as the next frame of the scrolling subtitle.
        if ((ticker != null) && ticker.clipMatches(g)) {
            try {
                // The clip covers the row's lower half, so the row's top is half a row above the
                // clip.
                g.translate((rtlOn ? scrollBarWidth : hMargin), g.getClipY() - (rowHeight / 2));

                if (selectedIndex == 0) {
                    paintTopBarItem(g, true, itemWidth, rowHeight, false);
                } else if (selectedIndex < (firstRow + items.size())) {
                    paintItem(g, (Contact2) items.elementAt(selectedIndex - firstRow), true, itemWidth, rowHeight, false);
                }
            } catch (Exception e) {
            }

            // Exceptions while drawing a ticker frame are ignored and that frame is skipped.
            return;
        }

        int top_matter = 0;
        g.setColor(Palette.getColor(0));
        g.fillRect(0, 0, getWidth(), getHeight());
        if (topBarImage != null) // Image must have loaded okay
        {
            g.drawImage(topBarImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            if (logoImage != null) {
                g.drawImage(logoImage, indicatorLeftImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
            }

            // The indicators are drawn only when there are conversations.
            boolean contactsExist = controller.getConversationCount() > 0;
            if (contactsExist) {
                int top = (topBarImage.getHeight() - indicatorLeftImage.getHeight()) / 2;

                g.drawImage(indicatorLeftImage, 0, top, Graphics.LEFT | Graphics.TOP);
                g.drawImage(indicatorRightImage, getWidth() - 1, top, Graphics.RIGHT | Graphics.TOP);
            }

            // The list starts below the top bar image plus the margin.
            top_matter = topBarImage.getHeight() + topBarMargin;

            g.setColor(topBarTextColor);

            Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(defaultFont);
            // Centres the text vertically in top_matter, e.g. 30 with a 16-pixel font gives 7.
            int stringHeightMargin = (top_matter - defaultFont.getHeight()) / 2;
            g.drawString(Local.a(148), getWidth() - indicatorRightImage.getWidth(), stringHeightMargin, Graphics.RIGHT | Graphics.TOP);

            // From here on, coordinates are relative to the list area.
            g.translate(0, top_matter);
        }

        synchronized (items) {
            int offset;
            int rowsDrawn;

            int currentCursorX;
            int currentCursorY;
            int currentItemWidth;
            int currentItemHeight;

            offset = scrollOffset;
            rowsDrawn = 0;

            // Save translation
            currentCursorX = g.getTranslateX();
            // Saved because each paintRow moves the translation down by one row.
            currentCursorY = g.getTranslateY();
            currentItemWidth = itemWidth;
            currentItemHeight = rowHeight;

            // Draw items in the visible range
            g.translate(rtlOn ? scrollBarWidth : hMargin, 0);

            // Top bar row (always at offset 0)
            if (offset == 0) {
                // The account row is drawn only when scrolled to the top, where it occupies row 0.
                paintTopBarItem(g, selectedIndex == 0, currentItemWidth, currentItemHeight, true);
                offset++;
                rowsDrawn++;
            }

            // Contact rows
            for (; (rowsDrawn < visibleRows) && (offset < (firstRow + items.size())); offset++,
                    rowsDrawn++) {
                // offset - firstRow maps a row index to an item; drawing stops at visibleRows or
                // at the end of the list.
                paintItem(g, (Contact2) items.elementAt(offset - firstRow), (selectedIndex == offset), currentItemWidth, currentItemHeight, true);
            }

            // Add row (last row, when online)
            if (controller.isOnline() && (rowsDrawn < visibleRows)) {
                // After the loop, offset is the add row's index, and the add row is drawn only if
                // a visible row is left.
                boolean selected = (selectedIndex == offset);
                paintRow(g, LocalStrings.getLocalized( 9 ), null, null, null, getPlaceholderImage(), selected, currentItemWidth, currentItemHeight);
            }

            // Restore cursor
            g.translate((currentCursorX - g.getTranslateX()), (currentCursorY - g.getTranslateY()));

            // Paint the scroll bar
            scrollBar.setPosition(selectedIndex, (items.size() + extraRows));
            // The scroll bar follows the selected row, not scrollOffset.
            if (rtlOn) {
                scrollBar.paint(g, scrollbarMargin, 0, (getHeight() - top_matter));
            } else {
                scrollBar.paint(g, (leftMargin + itemWidth + scrollbarMargin), 0, (getHeight() - top_matter));
            }
        }
    }

    /** Paint the first row showing the account's own status */
    private void paintTopBarItem(final Graphics g, final boolean selected, final int itemWidth, final int itemHeight, final boolean recycleImage) {
        String item;
        String memo;
        Image image = null;
        String topArrowName;

        if (controller.isOnline()) {
            final int status = selectionSource.getStatus();
            item = LocalStrings.getLocalized( 4 );
            memo = selectionSource.getPresenceText();
            // Status 4 always shows its status text rather than the account's presence text.
            if ((memo == null) || memo.trim().length() == 0 || (status == 4)) {
                memo = Contact2.statusText(status, true);
            }
            topArrowName = Contact2.statusIcon(status, true);
        } else {
            item = LocalStrings.getLocalized( 3 );
            memo = null;
            topArrowName = Contact2.statusIcon( 3, true );
        }

        // Ticker frames pass false and skip loading the avatar.
        if (recycleImage) {
            image = getItemImage(selectionSource);
        }

        paintRow(g, item, memo, topArrowName, null, image, selected, itemWidth, itemHeight);
    }

    /** Paint a single contact row */
    private void paintItem( final Graphics g, final Contact2 i, final boolean selected, final int itemWidth, final int itemHeight, final boolean refreshImage) {
        if (i == null) {
            return;
        }

        Image image = null;

        if (refreshImage) {
            image = getItemImage(i);
        }

        String memo;
        // An empty or blank presence text falls back to the status text.
        if ((memo = i.getPresenceText()) == null || memo.trim().length() == 0) {
            memo = Contact2.statusText(i.getStatus(), true);
        }

        paintRow(g, i.getDisplayName(), memo, i.getStatusIcon(true), i.getIndicatorIcon(), image, selected, itemWidth, itemHeight);
    }

    /** Paint one row (image, title, subtitle, icons) and move the translation below it */
    private void paintRow( final Graphics g, final String item, final String memo, final String topArrowName, final String bottomArrowName, final Image image, final boolean unread, final int itemWidth, final int itemHeight ) {
        // unread is the selected flag from the callers; it controls the frame, the highlight
        // colour and the ticker.
        final boolean rtlOn = MiscUtil.isLocalFlagSet();
        final int horizontalMargin = 0;

        int clipY = 0;
        // The top half of the row holds the title and the bottom half holds the subtitle.
        final int slotHeight = itemHeight / 2;
        // The avatar slot is the avatar width plus imageMargin on each side, e.g. 40 + 2 * 4 = 48.
        final int imageWidth = SortableForm.getAvatarWidth( 2 ) + (imageMargin << 1);

        if (unread) {
            BorderImages.drawTypeFrame(g, 0, clipY, 3, itemWidth);
        }

        boolean topArrowDisplayed = (topArrowName != null);
        boolean bottomArrowDisplayed = (bottomArrowName != null);
        Image topArrow = null;
        Image bottomArrow = null;

        if (topArrowDisplayed) {
            try {
                // Icons are loaded from resources on each paint; one that cannot be loaded is not
                // drawn.
                topArrow = Image.createImage(topArrowName);
            } catch (final IOException e) {
                topArrowDisplayed = false;
            }
        }

        if (bottomArrowDisplayed) {
            try {
                bottomArrow = Image.createImage(bottomArrowName);
            } catch (final IOException e) {
                bottomArrowDisplayed = false;
            }
        }

        if (image != null) {
            if (rtlOn) {
                g.drawImage(image, itemWidth - (imageWidth / 2), clipY + slotHeight, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(image, horizontalMargin + (imageWidth / 2), clipY + slotHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // Draw the text. Leave some margin for the image and icons.
        int clipTextWidth = (itemWidth - imageWidth - horizontalMargin);
        final int clipTextX = imageWidth + horizontalMargin;
        final int clipTextY = clipY;

        int iconWidth = 0;

        if (topArrowDisplayed) {
            // Icons sit against the far edge, opposite the avatar.
            final int imageX = rtlOn ? imageMargin : (itemWidth - imageMargin);
            g.drawImage(topArrow, imageX, slotHeight / 2, rtlOn ? (Graphics.LEFT | Graphics.VCENTER) : (Graphics.RIGHT | Graphics.VCENTER));

            iconWidth = topArrow.getWidth();
        }

        if (bottomArrowDisplayed) {
            final int imageX = rtlOn ? imageMargin : (itemWidth - imageMargin);
            g.drawImage(bottomArrow, imageX, itemHeight - slotHeight / 2, rtlOn ? (Graphics.LEFT | Graphics.VCENTER) : (Graphics.RIGHT | Graphics.VCENTER));

            if (bottomArrow.getWidth() > iconWidth) {
                iconWidth = bottomArrow.getWidth();
            }
        }

        // The text width loses the widest icon and two margins, e.g. 200 - 48 - 16 - 2 * 4 = 128.
        clipTextWidth -= (iconWidth + (2 * imageMargin));

        g.setColor(Palette.getColor(unread ? 3 : 1));
        g.setFont(titleFont);

        // Centres the title in the top half, e.g. (56 / 2 - 20) / 2 = 4.
        int baseline = (itemHeight / 2 - titleFont.getHeight()) / 2;

        if (item != null) {
            final String shortItem = MiscUtil.truncateWithEllipsis(item, clipTextWidth, titleFont);
            if (rtlOn) {
                g.drawString(shortItem, itemWidth - clipTextX, baseline, Graphics.RIGHT | Graphics.TOP);
            } else {
                g.drawString(shortItem, clipTextX, baseline, Graphics.LEFT | Graphics.TOP);
            }
        }

        // When a status memo is present, display it in smaller font on second
        // line.
        final int subItemY = baseline + itemHeight / 2;

        if (memo != null) {
            g.setFont(subtitleFont);

            int width = 0;
            int ticks = 0;

            // Draw description. If this is a selected row, add crawling
            // marquee style scrolling.
            // Otherwise just cut off the text.
            if (unread) {
                // Compute the length of text. If it's longer than what fits,
                // then
                // add a scrolling animation.
                width = subtitleFont.stringWidth(memo);
                // Only a selected, too-wide subtitle scrolls. The first paint creates the ticker
                // and draws the text truncated; later paints read its ticks.
                if (width > clipTextWidth) {
                    if (ticker == null) {
                        ticker = new RepaintTask(this);
                        // Set clip in screen coordinates
                        if (rtlOn) {
                            // The clip is in screen coordinates, so the current translation is
                            // added; paint compares it against the clip of later repaints.
                            ticker.setClip(itemWidth - clipTextX - clipTextWidth + g.getTranslateX(),
                                    clipTextY + itemHeight / 2 + g.getTranslateY(), clipTextWidth, itemHeight / 2);
                        } else {
                            ticker.setClip(clipTextX + g.getTranslateX(), clipTextY + itemHeight / 2 + g.getTranslateY(), clipTextWidth, itemHeight / 2);
                        }
                        ticker.startTimer(3000, 100);
                    } else {
                        ticks = ticker.getTicks();
                    }
                }
            }

            // With no ticks yet, the subtitle is cut off with an ellipsis.
            if (ticks == 0) {
                final String shortMemo = MiscUtil.truncateWithEllipsis(memo, clipTextWidth, subtitleFont);
                if (rtlOn) {
                    g.drawString(shortMemo, itemWidth - clipTextX, subItemY, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawString(shortMemo, clipTextX, subItemY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                int padding = 20;
                int overflow = width - clipTextWidth;
                int period = overflow + 2 * padding;
                // The shift moves 2 pixels per tick, out and back, and holds at each end for
                // padding / 2 ticks. E.g. overflow 50, padding 20, period 90: ticks 0 gives 0,
                // ticks 10 gives 20, ticks 35 gives 70 clamped to 50, and the cycle repeats every
                // 90 ticks.
                int shift = overflow + padding - Math.abs((((2 * ticks + padding) % (2 * period)) - period));

                if (shift > overflow) {
                    shift = overflow;
                }

                if (shift < 0) {
                    shift = 0;
                }

                if (rtlOn) {
                    g.drawString(memo, itemWidth - clipTextX + shift, subItemY, Graphics.RIGHT | Graphics.TOP);
                } else {
                    g.drawString(memo, clipTextX - shift, subItemY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Translate cursor into next item
        g.translate(0, itemHeight);
    }

    // Returns the item's avatar thumbnail, cached by uid
    private synchronized Image getItemImage(final Contact2 item) {
        // The cache holds at most 10 thumbnails; the oldest entry is dropped first, and a hit does
        // not change the order.
        long uid = item.getUid();
        ImageEntry entry;

        for (int i = 0; i < imageCache.size(); i++) {
            entry = (ImageEntry) imageCache.elementAt(i);

            if (uid == entry.uid) {
                return (entry.image);
            }
        }

        Image image = item.getAvatarThumb();

        if (image != null) {
            if (imageCache.size() >= 10) {
                imageCache.removeElementAt(0);
            }

            entry = new ImageEntry(this);
            entry.uid = uid;
            entry.image = image;
            imageCache.addElement(entry);
        }

        // The placeholder is not cached, so a picture that appears later is found on the next
        // paint.
        if (image == null) {
            // Contact2 doesn't have any local image -> use the default image
            image = getPlaceholderImage();
            // Do not add the default image to cache!
        }

        return image;
    }

    /**
     * Removes the cached thumbnail of the given item so that it is
     * fetched again next time it is needed.
     */
    public final synchronized void evictItemImage(final Contact2 item) {
        long uid = item.getUid();

        for (int i = 0; i < imageCache.size(); i++) {
            ImageEntry entry = (ImageEntry) imageCache.elementAt(i);

            if (uid == entry.uid) {
                imageCache.removeElementAt(i);

                return;
            }
        }
    }

    /**
     * Sets the account's presence text and location and repaints.
     */
    public final void onAccountPresenceChanged( final String from, final String text) {
        // New presence text can change the subtitle's width, so any running ticker is stopped
        // first.
        cancelTicker();

        selectionSource.setPresenceText(from);
        selectionSource.setLocation(text);

        repaint();
    }

    public final void onContactsModified(final long event, final long content) {
        cancelTicker();

        synchronized (items) {
            // Events 1 and 2 add or update a contact, 4 removes one, and 8 clears the list; other
            // events change nothing.
            if (event == 1L || event == 2L) {
                Contact2 item = contactStore.getContact(content);
                if (item == null) {
                    return;
                }

                if (!item.isContact()) {
                    if (event == 2L) {
                        evictItemImage(item);

                        repaint();
                    }

                    return;
                }

                final long itemId = content;
                Contact2 itemCompare = null;

                // An existing entry is updated in place with copyFrom, and its thumbnail is
                // evicted so it is read again.
                for (int loop = 0; loop < items.size(); loop++) {
                    Contact2 tempItem = (Contact2) items.elementAt(loop);

                    if (tempItem.getUid() == itemId) {
                        itemCompare = tempItem;
                        break;
                    }
                }

                if (itemCompare == null) {
                    // A new contact is appended, then sorted into place.
                    items.addElement(item);
                } else {
                    evictItemImage(itemCompare);
                    itemCompare.copyFrom(item);
                }

                sortItems();
                updateCommands();
            } else if (event == 4L) {
                for (int i = 0; i < items.size(); i++) {
                    Contact2 removeItem = (Contact2) items.elementAt(i);
                    if (removeItem != null && content == removeItem.getUid()) {
                        items.removeElementAt(i);
                        sortItems();

                        // Keep selection and scroll offset inside the list
                        int totalRows = items.size() + extraRows;
                        if (totalRows == 0) {
                            scrollOffset = 0;
                            selectedIndex = 0;
                        } else {
                            // Keeps the scroll offset and the selection inside the shorter list.
                            if (scrollOffset >= totalRows) {
                                scrollOffset = totalRows - 1;
                            }
                            if (selectedIndex >= totalRows) {
                                selectedIndex = totalRows - 1;
                            }
                        }

                        updateCommands();
                        break;
                    }
                }
            } else if (event == 8L) {
                // Clearing resets the view to the top row.
                items.removeAllElements();
                selectedIndex = 0;
                scrollOffset = 0;
                updateCommands();
            }
        }

        repaint();
    }

    private void cancelTicker() {
        if (ticker != null) {
            ticker.stopTimer();
            ticker = null;
        }
    }

    protected final void hideNotify() {
        // No ticker keeps running while the canvas is hidden.
        cancelTicker();
    }
}
