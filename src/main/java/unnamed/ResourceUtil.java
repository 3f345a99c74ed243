/*
 * Static helpers for application resources, MIDlet properties and joining arrays into strings.
 * Image and resource loads turn an IOException into a null result instead of throwing.
 * readResource finds resources through this class's own Class object, which is looked up by name
 * on the first call and kept in resourceUtilClass.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceUtil
{
    private static Class resourceUtilClass;

    /**
     * Returns null when Image.createImage throws IOException, so callers must check for null.
     */
    public static final Image loadImage(String s)
    {
        Image img = null;
        try
        {
            img = Image.createImage(s);
        }
        catch(IOException e) {}
        return img;
    }

    public static final byte[] readResource(String s)
    {
    	Class c = (resourceUtilClass == null ? (resourceUtilClass = loadClass("unnamed.ResourceUtil")) : resourceUtilClass);
        InputStream is = c.getResourceAsStream(s);
        // A missing resource gives a null stream and so a null result; a read that fails part way
        // also returns null.
        if(is == null)
            return null;
        byte b[] = null;
        try
        {
            b = IoUtils.readAll(is);
        }
        catch(IOException e) {}
        return b;
    }

    public static final boolean isFgOnlyMode(MIDlet midlet)
    {
        String prop = midlet.getAppProperty("FgOnlyMode");
        // Only the exact, case-sensitive value "enabled" turns the mode on; a missing property
        // means off.
        return prop != null && prop.equals("enabled");
    }

    /**
     * Separators go only between elements: {"a","b","c"} with ", " gives "a, b, c", a single
     * element comes back alone, and an empty array gives an empty string.
     */
    public static final String join(String a[], String sep)
    {
        StringBuffer buf = new StringBuffer();
        appendJoined(a, sep, buf);
        return buf.toString();
    }

    private static void appendJoined(String a[], String sep, StringBuffer buf)
    {
        for(int i = 0; i < a.length; i++)
        {
            buf.append(a[i]);
            if(i < a.length - 1)
                buf.append(sep);
        }

    }

    public static final String joinChars(char ac[], String sep)
    {
        // The capacity allows one separator per character, which is more than enough: 3 chars with
        // ", " reserve 9 places for 7.
        StringBuffer buf = new StringBuffer(ac.length * (sep.length() + 1));
        for(int i = 0; i < ac.length; i++)
        {
            buf.append(ac[i]);
            if(i < ac.length - 1)
                buf.append(sep);
        }

        return buf.toString();
    }

    public static final String[] getBuildInfo(PersistentState state)
    {
        String s1 = Local.a(150);
        String s2 = state.getAppProperty("MIDlet-Version");
        return (new String[] {
            s1, s2
        });
    }
    
    private static Class loadClass(String classPath)
    {
    	try
    	{
    		return Class.forName(classPath);
    	}
    	catch(ClassNotFoundException e)
    	{
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }

}
