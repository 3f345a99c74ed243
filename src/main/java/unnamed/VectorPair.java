/*
 * Plain holder for two public vectors, both null until assigned.
 */
package unnamed;

import java.util.Vector;

public final class VectorPair {
    public Vector primaryList = null;
    public Vector secondaryList = null;
}
