/*
 * Presents an implicit list of three localized entries and builds the settings forms behind them
 * from an AccountSettings object: a form with the display name and a masked password, a location
 * form with an on/off toggle, an idle-period popup and a multiple-choice contact list, and a sound
 * form with three on/off popups plus two sound popups, each with a volume gauge. The instance is
 * the item-state listener of the location and sound forms. It shows or hides the location items,
 * asks the navigator for a file when a sound popup's choice at index SOUND_NONE is picked, and
 * starts a preview thread when a sound or volume changes. Choices are read back through
 * saveSettings, getIntervalSeconds and collectChanged. Each of these reads fields set only by
 * createSoundForm or createLocationForm, so the matching form must have been built first.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

/**
 * Dialogs for changing account settings.
 * 
 */
public class AlertSettingsList extends List implements ItemStateListener {
    /** Number of sounds in sound list */
    private static final byte SOUND_NUM[] = {1, 1};
    /** Choice size when no custom sound file is listed */
    private static final byte EMPTY_SOUND[] = {3, 3};
    /** List select index of the choice that follows the built-in sounds */
    private static final byte SOUND_NONE[] = {SOUND_NUM[0], SOUND_NUM[1]};
    /** List select index of the 'off' choice */
    private static final byte SOUND_DEFAULT[] = {(byte)(SOUND_NUM[0] + 1), 
            (byte)(SOUND_NUM[1] + 1)};
    /** List select index when custom sound file is selected */
    private static final byte SOUND_FILE[] = {(byte)(SOUND_NUM[0] + 2), 
            (byte)(SOUND_NUM[1] + 2)};
            
    /**
     * Idle periods in minutes, in the same order as the entries of the period popup;
     * getIntervalSeconds indexes this array with the popup's selected index.
     */
    private static final short[] intervals =  
        { 1, 10, 20, 30, 60};
    
    private final Command selectCmd;
    private final Command editCmd;
    private final Command clearCmd;
    private final Command helpCmd;
    private final Command backCmd; 

    private final String onCaption;
    private final String offCaption;
    private final String noneCaption;

    private final String[] modeNames;

    private ChoiceGroup vibrate;
    private ChoiceGroup flash;
    private ChoiceGroup backlight;
    private ChoiceGroup sound1;
    private Gauge gauge1;
    private ChoiceGroup sound2;
    private Gauge gauge2;
    private String customPath1;
    private String customPath2;
    /**
     * Which sound popup a pending file choice belongs to: 0 for sound1, 1 for sound2;
     * itemStateChanged sets it and onSoundSelected switches on it.
     */
    private byte soundRow;
   
    private Form locationForm;
    /**
     * Items that refreshItems appends after the toggle, in this order; the toggle itself is never
     * listed here because it must stay at form index 0.
     */
    private Item[] locationItems; 
    private ChoiceGroup idleList;
    private ChoiceGroup period;
    private ChoiceGroup toggle;

    /**
     * BlockedContact entries whose order matches the entries of idleList, so index i in one is
     * index i in the other.
     */
    private Vector privacyItems;

    private final AccountSettings account;
    
    private final MessengerController navigator;

    public AlertSettingsList(AccountSettings settings, 
            MessengerController navigator) {
        // IMPLICIT list: activating an entry fires selectCmd, which is installed as the select
        // command below.
        super(LocalStrings.getLocalized(300), List.IMPLICIT);

        this.account = settings;
        this.navigator = navigator;

        this.selectCmd = new MenuCommand((short) 0x0038,
                LocalStrings.getLocalized(297),
                Command.ITEM, 0);

        this.editCmd = new MenuCommand((short) 7,
                LocalStrings.getLocalized(290), 
                Command.ITEM, 0);

        this.clearCmd = new MenuCommand((short) 0x0044, LocalStrings.getLocalized(25),
                Command.ITEM, 0);

        this.helpCmd = new MenuCommand((short) 30, 
                (short) 283,
                1, 
                4);

        this.backCmd = new MenuCommand((short) 1,
                LocalStrings.getLocalized(277), 2, 100);

        this.onCaption = LocalStrings.getLocalized(289);
        this.offCaption = LocalStrings.getLocalized(287);
        // Caption of the sound choice at SOUND_NONE, the choice that makes itemStateChanged ask
        // the navigator for a file.
        this.noneCaption = Local.a(218);

        this.modeNames = new String[] {
            LocalStrings.getLocalized(206),
            LocalStrings.getLocalized(221),
            LocalStrings.getLocalized(219)
        };

        // The three mode names become list entries 0 to 2, which getSelected reports back.
        setSelectCommand(this.selectCmd);
        addCommand(this.backCmd);
        for (int i = 0; i < this.modeNames.length; i++) {
            append(this.modeNames[i], null);
        }
    }

    /**
     * Returns the list's selected index, -1 if the list has no selection.
     */
    public final int getSelected() {
        return getSelectedIndex();
    }

    public final Form createSettingsForm() {
        MarkableListItem name;
        MarkableListItem password;
        SortableForm form = new SortableForm((short) 207, false, null, 
                false, false);
        String idVal = null;
        String nameVal = "";
        
        // Throws IllegalStateException before any item is built if no account was given.
        if (this.account == null) {
            throw new IllegalStateException();
        }
        
        nameVal = this.account.getDisplayName();

        // An IllegalStateException from loadPassword is swallowed and leaves idVal null, so the
        // field shows empty.
        try { 
            idVal = this.account.loadPassword();
        } catch (IllegalStateException e) {}

        // The stored password is never shown; any non-null value becomes the same fixed mask.
        if (idVal != null)
            idVal = "*********";
        else
            idVal = "";

        // Nick
        name = new MarkableListItem(form, true,  
            2);
        name.resetIconWidth(0);
        name.setTexts(new String[] {
                LocalStrings.getLocalized(5), null, nameVal});
        form.addItem(name);

        password = new MarkableListItem(form, true,  
            2);
        password.resetIconWidth(0);
        password.setTexts(new String[] {
                LocalStrings.getLocalized(158), null, idVal});
        form.addItem(password);
        
        // The edit command is attached only to the name item and the clear command only to the
        // password item.
        name.addCommand(this.editCmd);
        password.addCommand(this.clearCmd);
        form.addCommand(this.backCmd);

        return form;        
    }
    
    public final Form createLocationForm(Vector items) {
        // A negative idle-seconds value means sharing is off; zero or more means on.
        boolean sharingEnabled = this.account.getIdleSeconds() > -1;

        this.locationForm = new Form(
                LocalStrings.getLocalized(222));
        this.locationForm.addCommand(
                new MenuCommand((short) 83, 
                        (short) 277, 2, 100));
        
        // Idle seconds    
        this.toggle = new ChoiceGroup(
                LocalStrings.getLocalized(211), 
                javax.microedition.lcdui.Choice.POPUP);

        this.toggle.append(this.onCaption, null);
        this.toggle.append(this.offCaption, null);

        // A popup selects its first entry by default, so only the off case needs an explicit
        // selection (index 1).
        if (!sharingEnabled) {
            this.toggle.setSelectedIndex(1, true);
        }
        
        this.locationForm.append(this.toggle);

        this.period = new ChoiceGroup(
                LocalStrings.getLocalized(209), 
                javax.microedition.lcdui.Choice.POPUP);

        int curSel = -1;

        // Each interval gets a localized label built with its number; the value 1 uses key 214 and
        // every other value uses key 215.
        for (int i = 0; i < intervals.length; i++) {
            int idx = 215;
            
            if (AlertSettingsList.intervals[i] == 1) 
                idx = 214;
            
            this.period.append(Local.a(idx, new String[] { 
                Integer.toString(AlertSettingsList.intervals[i]) }), null);
            
            // Compares stored idle minutes with each interval; e.g. 30 minutes selects index 3.
            // With no match the popup keeps its default first entry.
            if (this.account.getIdleMinutes() == AlertSettingsList.intervals[i])
                curSel = i;
        }

        if (curSel > -1) {
            this.period.setSelectedIndex(curSel, true);
        }

        // idle contact-list
        this.idleList = new ChoiceGroup(
                LocalStrings.getLocalized(208), 
                javax.microedition.lcdui.Choice.MULTIPLE);

        // fillChoice reads privacyItems, so it must be set before filling.
        this.privacyItems = items;
        fillChoice();

        Command entry = new MenuCommand((short) 79, 
                (short) 276,
                (short) 8,
                1, 
                1);
                
        Command edit = new MenuCommand((short) 88,
                (short) 135, 
                1,
                3);

        this.locationForm.addCommand(entry);
        this.locationForm.addCommand(edit);
        this.locationForm.addCommand(this.helpCmd);

        this.locationItems = new Item[] {
            this.period, this.idleList
        };

        // refreshItems appends period and idleList after the toggle only when sharing is on; they
        // are not appended anywhere else.
        refreshItems(this.locationForm, this.locationItems, sharingEnabled);

        this.locationForm.setItemStateListener(this);

        return locationForm;        
    }

    /**
     * Removes every item after index 0, then appends the given items when showItems is true, so
     * the first item (the toggle) always stays.
     */
    private static void refreshItems(Form form, Item[] items, 
            boolean showItems) {
        while (form.size() > 1) {
            form.delete(1);
        }

        if (showItems) {
            for (int i = 0; i < items.length; i++) {
                form.append(items[i]);
            }
        }
    }

    public final Form createSoundForm() {
        Form soundSettings = new Form(
                LocalStrings.getLocalized(220));
        soundSettings.addCommand(new MenuCommand((short) 78, 
                (short) 277, 2, 100));
        
        this.vibrate = new ChoiceGroup(
                LocalStrings.getLocalized(223), 
                javax.microedition.lcdui.Choice.POPUP);

        this.vibrate.append(this.onCaption, null);
        this.vibrate.append(this.offCaption, null);
        soundSettings.append(this.vibrate);
        
        // Each on/off popup has "on" at index 0 and "off" at index 1; setFirstSelected maps true
        // to 0 and false to 1.
        setFirstSelected(this.vibrate, this.account.isAskWhenRoaming());
        this.flash = new ChoiceGroup(
                LocalStrings.getLocalized(224),
                javax.microedition.lcdui.Choice.POPUP);
        this.flash.append(this.onCaption, null);
        this.flash.append(this.offCaption, null);
        soundSettings.append(this.flash);
        setFirstSelected(this.flash, this.account.isSearchable());

        this.backlight = new ChoiceGroup(
                LocalStrings.getLocalized(205),
                javax.microedition.lcdui.Choice.POPUP);
        this.backlight.append(this.onCaption, null);
        this.backlight.append(this.offCaption, null);
        soundSettings.append(this.backlight);
        setFirstSelected(this.backlight, this.account.isAutoAccept());

        // With SOUND_NUM at 1 each sound popup holds index 0 the built-in sound, 1 noneCaption
        // (SOUND_NONE), 2 offCaption (SOUND_DEFAULT) and 3 the custom file (SOUND_FILE) when one
        // is listed; EMPTY_SOUND (3) is the size without it.
        this.sound1 = new ChoiceGroup(
                LocalStrings.getLocalized(212),
                javax.microedition.lcdui.Choice.POPUP);

        for (int i = 1; i <= SOUND_NUM[0]; i++) {
            this.sound1.append(LocalStrings.getLocalized(210, new String[] { 
                    Integer.toString(i) }), null);
        }

        this.sound1.append(this.noneCaption, null);
        this.sound1.append(this.offCaption, null);
        // initSound must run after the fixed choices are appended, since the indices it selects
        // assume them.
        this.customPath1 = initSound(this.sound1, 
                this.account.getMessageSoundFile(), (byte)0);

        soundSettings.append(this.sound1);
        // Volume gauge with range 0 to 10 and initial value 5, then overwritten by the stored
        // volume.
        this.gauge1 = new Gauge(LocalStrings.getLocalized(213),
                true, 10, 5);
        
        soundSettings.append(this.gauge1);
        this.gauge1.setValue(this.account.getMessageSoundVolume());
        this.sound2 = new ChoiceGroup(
                LocalStrings.getLocalized(216),
                javax.microedition.lcdui.Choice.POPUP);

        for (int i = 1; i <= SOUND_NUM[1]; i++) {
            this.sound2.append(LocalStrings.getLocalized(210, new String[] { 
                    Integer.toString(i) }), null);
        }

        this.sound2.append(this.noneCaption, null);
        this.sound2.append(this.offCaption, null);
        this.customPath2 = initSound(this.sound2, 
                this.account.getOnlineSoundFile(), (byte)1);

        soundSettings.append(this.sound2);
        this.gauge2 = new Gauge(LocalStrings.getLocalized(217),
                true, 10, 5);

        soundSettings.append(this.gauge2);

        this.gauge2.setValue(this.account.getOnlineSoundVolume());
        
        soundSettings.setItemStateListener(this);

        return soundSettings;
    }

    public void itemStateChanged(Item i) {
        // Toggle index 0 means on: the period and contact list are shown again; any other index
        // hides them.
        if (i == this.toggle) {
            boolean enable =
                    this.toggle.getSelectedIndex() == 0;
            refreshItems(locationForm, locationItems, enable);
        } else if ((i == this.sound1) && 
                this.sound1.getSelectedIndex() == SOUND_NONE[0]) {
            soundRow = 0;
            this.navigator.onItemCommand((short) 94, i, this);
            ScreenManager.getInstance().showAlert(199, AlertType.INFO);
        } else if ((i == this.sound2) && 
                this.sound2.getSelectedIndex() == SOUND_NONE[1]) {
            soundRow = 1;
            this.navigator.onItemCommand((short) 94, i, this);
            ScreenManager.getInstance().showAlert(199, AlertType.INFO);
        } else if (i == this.sound1) {
            startPreview(this.sound1);
        } else if (i == this.sound2) {
            startPreview(this.sound2);
        } else if (i == this.gauge1) {
            startPreview(this.sound1);
        } else if (i == this.gauge2) {
            startPreview(this.sound2);
        }
    }

    /**
     * Pairs the popup with its gauge and row index (sound1 with gauge1 and 0, anything else with
     * gauge2 and 1) and starts a new SettingsSaveThread for them.
     */
    private synchronized void startPreview(ChoiceGroup choiceGroup) {
        Gauge gauge;
        byte index;
        
        if (choiceGroup == this.sound1) {
            gauge = this.gauge1;
            index = 0;
        } else {
            gauge = this.gauge2;
            index = 1;
        }

        SettingsSaveThread th = new SettingsSaveThread(this, choiceGroup, index, 
                gauge);
        th.start();
    }

    /**
     * Returns -1 when the toggle is off; otherwise the selected period in seconds, e.g. index 4
     * gives 60 * 60 = 3600.
     */
    public final short getIntervalSeconds() {
        short interval = -1;

        if (this.toggle.getSelectedIndex() == 0) {
            interval = (short) 
                (AlertSettingsList.intervals[this.period.getSelectedIndex()] 
                    * 60);
        }

        return interval;
    }

    public final void setItems(Vector items) {
        this.privacyItems = items;
        // Clears the old entries first so idleList indices stay aligned with the new privacyItems.
        this.idleList.deleteAll();
        fillChoice();
    }
    
    /**
     * Writes each checkbox state into the matching BlockedContact's blocked flag and returns the
     * same vector, now updated, if any flag changed, otherwise null.
     */
    public final Vector collectChanged() {
        boolean changed;
        // The flags array is sized from privacyItems, which must have as many entries as idleList.
        boolean selected[] = new boolean[this.privacyItems.size()];
        BlockedContact entry;

        this.idleList.getSelectedFlags(selected);
        changed = false;

        for (int i = 0; i < this.privacyItems.size(); i++) {
            entry = (BlockedContact) this.privacyItems.elementAt(i);

            if (entry.blocked != selected[i]) {
                entry.blocked = selected[i];
                changed = true;
            }
        }

        Vector arrChanged = null;

        if (changed) {
            arrChanged = this.privacyItems;
        }      

        return arrChanged;
    }

    /**
     * Appends one entry per contact in vector order and checks the entries whose blocked flag is
     * set.
     */
    private void fillChoice() {
        for (int i = 0; i < this.privacyItems.size(); i++) {
            BlockedContact item = (BlockedContact) 
                this.privacyItems.elementAt(i);

            this.idleList.append(item.name, null);

            if (item.blocked) {
                this.idleList.setSelectedIndex(i, true);
            }
        }
    }

    /**
     * Copies the sound form back into the account: popup index 0 means true, gauge values (0 to
     * 10) become bytes, and each sound popup becomes a file path or null.
     */
    public final AccountSettings saveSettings() {        
        this.account.setAskWhenRoaming(
                isSelectedFirst(this.vibrate));
        this.account.setSearchable(
                isSelectedFirst(this.flash));
        this.account.setAutoAccept(
                isSelectedFirst(this.backlight));

        this.account.setMessageSoundVolume((byte)this.gauge1.getValue());
        this.account.setOnlineSoundVolume((byte)this.gauge2.getValue());

        this.account.setMessageSoundFile(selectedPath(this.sound1, (byte)0));
        this.account.setOnlineSoundFile(selectedPath(this.sound2, (byte)1));

        return this.account;
    }
    
    /**
     * Returns the stored custom path for the SOUND_FILE choice, a built path for a built-in
     * choice, and null for the none and off choices. Example for row 0: index 0 gives
     * soundPaths[0] + "0" + ".mp3"; index 1 or 2 gives null.
     */
    final String selectedPath(ChoiceGroup choice, byte index) {
        String path = null;
        boolean sound1 = choice == this.sound1;
        int selected = choice.getSelectedIndex();

        if (selected == AlertSettingsList.SOUND_FILE[index]) {
            if (sound1) {
                path = this.customPath1;
            } else {
                path = this.customPath2;
            }
        } else if (selected < AlertSettingsList.SOUND_NUM[index]) {
            path = new StringBuffer().append(AccountSettings.soundPaths[index])
                    .append(selected).append(".mp3").
                    toString();
        }

        return path;
    }

    /**
     * A null file, or one whose URL is null, keeps an existing custom path and re-selects it;
     * otherwise the new path replaces the custom path, the popup is updated and a preview starts.
     */
    public final void onSoundSelected(FileEntry file) {
        String path = null;

        if (file != null) {
            path = file.getUrl();
        }

        switch (this.soundRow) {
            case 0:
                if (path == null && this.customPath1 != null) {
                    this.sound1.setSelectedIndex(
                            AlertSettingsList.SOUND_FILE[0], true);
                } else {
                    this.customPath1 = path;
                    applySound(this.sound1, this.customPath1, (byte)0);
                    startPreview(this.sound1);
                }
                break;
            case 1:
                if (path == null && this.customPath2 != null) {
                    this.sound2.setSelectedIndex(
                            AlertSettingsList.SOUND_FILE[1], true);
                } else {
                    this.customPath2 = path;
                    applySound(this.sound2, this.customPath2, (byte)1);
                    startPreview(this.sound2);
                }
        }
    }

    /**
     * Keeps at most one custom entry at SOUND_FILE: with no file name it removes that entry if
     * present and selects off; otherwise it appends or renames the entry and selects it.
     */
    private static void applySound(ChoiceGroup input, String path, byte index) {
        String fileName = null;
        if (path != null) {
            fileName = fileName(path);
        }

        if (fileName == null) {
            // Only a popup longer than EMPTY_SOUND has a custom entry to delete.
            if (input.size() > AlertSettingsList.EMPTY_SOUND[index]) {
                input.delete(AlertSettingsList.SOUND_FILE[index]);
            }
            input.setSelectedIndex(AlertSettingsList.SOUND_DEFAULT[index], true);
        } else {
            if (input.size() == AlertSettingsList.EMPTY_SOUND[index]) {
                input.append(fileName, null);
            } else {
                input.set(AlertSettingsList.SOUND_FILE[index], fileName, null);
            }

            input.setSelectedIndex(AlertSettingsList.SOUND_FILE[index], true);
        }

    }

    /**
     * Returns the part after the last '/', e.g. "a/b/tone.mp3" gives "tone.mp3"; a path with no
     * '/' is returned whole.
     */
    private final static String fileName(String path) {
        String fileName = path;
        int pos = path.lastIndexOf('/');

        if (pos > -1) {
            fileName = fileName.substring(pos + 1);
        }

        return fileName;
    }

    private final static boolean isSelectedFirst(ChoiceGroup g) {
        if (g.getSelectedIndex() == 0) {
            return true;
        } else {
            return false;
        }
    }

    private final static void setFirstSelected(ChoiceGroup g, boolean first) {
        if (first) {
            g.setSelectedIndex(0, true);
        } else {
            g.setSelectedIndex(1, true);
        }
    }

    /**
     * Selects the popup entry for a stored path and returns the path only when it is a custom
     * file, for the caller to keep as customPath1 or customPath2.
     */
    private final static String initSound(ChoiceGroup g, String path, 
            byte index) {
        String externalPath = null;
        if (path == null) {
            // No stored sound selects the off choice (SOUND_DEFAULT).
            g.setSelectedIndex(AlertSettingsList.SOUND_DEFAULT[index], true);
        } else {
            if (path.startsWith(AccountSettings.soundPaths[index])) {
                // standard ringtone
                   // remove path and extension
                   path = path.substring(AccountSettings.soundPaths[index].length(),
                                          path.length() - ".mp3".length());
                   // The remainder is the built-in index, e.g. soundPaths[index] + "0.mp3" gives
                   // "0" and index 0; a non-numeric remainder makes parseInt throw
                   // NumberFormatException.
                   int pos = Integer.parseInt(path);
                   g.setSelectedIndex(pos, true);
               } else {
                   // external ringtone: external path
                   externalPath = path;
                   // add choice
                   g.append(fileName(path), null);
                   // select appended choice
                   g.setSelectedIndex(AlertSettingsList.EMPTY_SOUND[index], true);
            }
        }
        
        return externalPath;
    }

	public final AccountSettings getSettings() {
        return this.account;
    }
}
