/*
 * Exposes a public Vector that starts null, and the constructor ignores its DataForm.
 */
package unnamed;

import java.util.Vector;

public final class VectorHolder {

    public Vector items = null;

    public VectorHolder(DataForm template) {}
}
