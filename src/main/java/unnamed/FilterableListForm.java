/*
 * Builds a screen that shows a paged result list above a text field used as a filter, and keeps
 * the list sized to fill the space the field leaves. The list item and the form share one
 * ResultPager, and setModel swaps it in both before checking the call command again. Commands from
 * both items come back to this form, which also receives text changes so that each edit reruns the
 * height calculation. Focus starts in the filter, and showList and showFilter move the form's
 * selected item between the two.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class FilterableListForm extends BaseForm implements ItemStateListener {
    
    private ResultPager model;
    private final ConversationItem itemList;
    private final TextField filterField;
    /**
     * Last height given to the list. It starts at 0, so the first resizeList applies a size unless
     * the computed height is also 0.
     */
    private int lastListHeight = 0;
    /**
     * Created on first use and then reused, so every call to updateDefaultCommand passes the same
     * command object to addCommandIfHasText.
     */
    private MenuCommand callCommand = null;

    public FilterableListForm(ResultPager model, MessengerController controller) {
        super(Local.a(148));
        this.model = model;
        this.filterField = new TextField(null, null, 500, TextField.ANY);
        this.itemList = new ConversationItem(model, controller, this);
        this.filterField.addCommand(new MenuCommand((short) 12, (short) 298, 4, 1));
        this.addCommand(new MenuCommand((short) 1, (short) 277, 2, 1));
        this.addCommand(new MenuCommand((short) 33, (short) 204, 1, 2));
        this.updateDefaultCommand();
        this.addCommand(new MenuCommand((short) 25, (short) 272, 1, 4));
        this.addCommand(new MenuCommand((short) 38, (short) 56, 1, 6));
        this.addCommand(new MenuCommand((short) 30, (short) 283, 5, 7));
        this.append(this.itemList);
        this.append(this.filterField);
        ((BaseForm) this).selectedItem = this.filterField;
        this.filterField.setItemCommandListener(this);
        this.itemList.setItemCommandListener(this);
        this.itemList.addCommand(new MenuCommand((short) 101, (short) 279, 1, 5));
        this.setItemStateListener(this);
        this.resizeList();
    }

    private void updateDefaultCommand() {
        if (this.callCommand == null) {
            this.callCommand = new MenuCommand((short) 35, (short) 21, 1, 3);
        }
        // Only the first element of the model's results decides whether the call command is added.
        Contact2 contact = (Contact2) this.model.getResultElements().nextElement();
        MainCanvas.addCommandIfHasText(contact, this, this.callCommand);
    }

    public final ResultPager getModel() {
        return this.model;
    }

    public final void setModel(ResultPager model) {
        this.model = model;
        this.itemList.setModel(model);
        this.updateDefaultCommand();
    }

    public final void showList() {
        ((BaseForm) this).selectedItem = this.itemList;
        this.itemList.reload();
    }

    final void showFilter() {
        if (((BaseForm) this).selectedItem != this.filterField) {
            ((BaseForm) this).selectedItem = this.filterField;
            this.itemList.refreshLayout();
        }
    }

    public final String getFilterText() {
        return this.filterField.getString();
    }

    public final void clearFilter() {
        this.filterField.setString("");
        this.resizeList();
    }

    public final String getSelectedKey() {
        return this.itemList.getSelectedKey();
    }

    public final BlockedContact getSelectedItem() {
        return this.itemList.getSelectedItem();
    }

    public final void resizeList() {
        // The list gets the form height minus the filter's preferred height and a 2-pixel gap. For
        // a 200-high form and a 30-high field that is 168.
        int sz = this.getHeight() - this.filterField.getPreferredHeight() - 2;
        // An unchanged height is skipped, so filter edits that keep the field's height do not set
        // the same size again.
        if (sz != this.lastListHeight) {
            this.lastListHeight = sz;
            this.itemList.setPreferredSize(this.getWidth(), this.lastListHeight);
        }
    }

    public final void refreshContents() {
        int oldSize = this.model.size();
        this.model.loadNext();
        // The size is read before loadNext. The selection is reset when the list already has items
        // or when the model held nothing before loading.
        if ((!this.itemList.isEmpty()) || (oldSize == 0)) {
            this.itemList.resetSelection();
        }
        this.itemList.refreshContents();
    }

    public final void onPopped() {
    }

    public final void itemStateChanged(Item item) {
        if (item == this.filterField) {
            this.resizeList();
        }
    }

    public final void reload() {
        if (this.model == null) {
            return;
        }
        this.model.close();
        this.itemList.clearState();
        this.itemList.updateItems();
        this.itemList.refreshContents();
    }
}
