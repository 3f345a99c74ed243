/*
 * Stand-in for the Series 40 com.nokia.mid.s40.location.LocationUtil: the ids under which the
 * phone's landmark database (JSR-179, here the stand-in LandmarkStore) knows a landmark and a store.
 */
package com.nokia.mid.s40.location;

import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;

public class LocationUtil {
    public static int getLandmarkID(Landmark landmark) {
        return LandmarkStore.idOf(landmark);
    }

    public static int getLandmarkStoreID(LandmarkStore store) {
        return store.getStoreId();
    }
}
