/*
 * Looks up localized strings by numeric id through Local.a. Every method holds the class lock, so
 * calls are serialized.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.util.Hashtable;

public final class LocalStrings
{
    private static Hashtable cache = null;

    public static synchronized String getLocalized(int id)
    {
        return getLocalized(id, null);
    }

    public static synchronized String getLocalized(int id, String params[])
    {
        return Local.a(id, params);
    }

    public static synchronized void clearCache()
    {
        cache = null;
        Local.a();
    }

    /**
     * A null name throws; any other name only clears the cache, and the name itself is not passed
     * on.
     */
    public static synchronized void setLocale(String fileName)
    {
        if(fileName == null)
        {
            throw new NullPointerException();
        } else
        {
            clearCache();
            return;
        }
    }
}
