/*
 * Its constructor takes an int and a boolean but stores neither, so instances carry no state.
 */
package unnamed;

public final class BatteryEvent {
    public BatteryEvent (int value,boolean flag) {}
}
