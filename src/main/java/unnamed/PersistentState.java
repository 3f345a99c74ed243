/*
 * Wraps the MIDlet's application properties together with a state file for each name. Subclasses
 * supply writeState and readState. save serializes through a DataOutputStream into a byte array
 * and stores it with FileStore under the name plus .dat, and load feeds those bytes back to
 * readState. Both methods are synchronized on the instance, so a save and a load never interleave,
 * and any exception in either is swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public abstract class PersistentState
{
    private final String name;

    private final MIDlet midlet;

    public PersistentState(String name, MIDlet midlet)
    {
        this.name = name;

        this.midlet = midlet;
    }

    public final String getAppProperty(String key)
    {
        return midlet.getAppProperty(key);
    }

    public final Boolean getBooleanProperty(String key)
    {
        Boolean result = null;

        String string = midlet.getAppProperty(key);

        if (string != null)
        {
            // Only 1, yes, y, true or t (the last four in any case) give TRUE. Any other value
            // that is present gives FALSE, and an absent key gives null.
            result = "1".equals(string) || "yes".equalsIgnoreCase(string)
                        || "y".equalsIgnoreCase(string)
                        || "true".equalsIgnoreCase(string)
                        || "t".equalsIgnoreCase(string) ? Boolean.TRUE
                                                    : Boolean.FALSE;
        }

        return result;
    }

    public final Integer getIntegerProperty(String key)
    {
        Integer result = null;

        String string = midlet.getAppProperty(key);

        if (string != null)
        {
            // A value that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException to the caller.
            result = Integer.valueOf(string);
        }

        return result;
    }

    public final String getVendor()
    {
        return getAppProperty("MIDlet-Vendor");
    }

    public final String getAppName()
    {
        return getAppProperty("MIDlet-Name");
    }

    public final synchronized void load()
    {
        try
        {
            byte[] data = FileStore.loadBytes(IoUtils.defaultPrefix, getFileName());

            // A missing or zero-length file leaves the current state untouched, and readState is
            // not called.
            if (data != null && data.length != 0)
            {
                ByteArrayInputStream raw = new ByteArrayInputStream(data);

                DataInputStream in = new DataInputStream(raw);

                readState(in);

                in.close();
                raw.close();
            }
        }
        catch (Exception e)
        {
            // state stays unloaded
        }
    }

    public final synchronized void save()
    {
        try
        {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(4);
            DataOutputStream out = new DataOutputStream(raw);

            writeState(out);

            // Flushing before toByteArray makes sure every byte written by writeState reaches the
            // array.
            out.flush();

            byte[] data = raw.toByteArray();

            out.close();

            FileStore.saveBytes(IoUtils.defaultPrefix, getFileName(), data);
        }
        catch (Exception e)
        {
            // state stays unsaved
        }
    }

    private String getFileName()
    {
        // For example, the name settings maps to the file settings.dat.
        return name + ".dat";
    }

    protected abstract void writeState(DataOutputStream out) throws IOException;

    protected abstract void readState(DataInputStream out) throws IOException;
}
