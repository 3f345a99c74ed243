package unnamed;

import java.util.Vector;

/**
 * A data form (XEP-0004): its reported fields, its fields and its items.
 */
public final class DataForm {
    public Vector reported = null;
    public Vector fields = null;
    public Vector items = null;

    /**
     * Each call returns a new ResultData built over this form.
     */
    public final ResultData newResultData() {
        return new ResultData(this);
    }
}
