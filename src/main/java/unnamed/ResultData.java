/*
 * Plain public-field holder for one result set; every field starts as null, zero or false.
 */
package unnamed;

import java.util.Vector;

public final class ResultData {
    public String title = null;
    public int size = 0;
    public String label = null;
    public boolean active = false;
    public Vector entries = null;
    public Vector extras = null;

    public ResultData(DataForm e) {
    }
}
