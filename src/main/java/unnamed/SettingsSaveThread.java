package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

/**
 * Plays the alert tone chosen in an alert settings sound row at the volume of its gauge.
 */
final class SettingsSaveThread extends Thread {

    private final AlertSettingsList list;
    private final ChoiceGroup choice;
    private final byte index;
    private final Gauge gauge;

    SettingsSaveThread(AlertSettingsList list, ChoiceGroup choice, byte index, Gauge gauge) {
        this.list = list;
        this.choice = choice;
        this.index = index;
        this.gauge = gauge;
    }

    public final void run() {
        SoundPlayer.getInstance().play(list.selectedPath(choice, index), (byte) gauge.getValue());
    }
}
