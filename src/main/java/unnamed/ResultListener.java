/*
 * A callback that receives one ValueProvider2 through onResult.
 */
package unnamed;

public interface ResultListener {
    void onResult(ValueProvider2 data);
}
