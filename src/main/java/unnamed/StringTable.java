/*
 * Loads a resource of "key: value" lines into one shared table and serves each value as a string
 * or as an integer. Numbers are parsed on first read and the Integer is stored back in place of
 * the text. init must have succeeded before getInstance returns a table; until then it returns
 * null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// string table; the class is looked up by its name "unnamed.StringTable" to load resources
public class StringTable {
  private static StringTable instance;
  
  private Hashtable strings;

  
  /**
   * Reads resource f through this class's getResourceAsStream. Any exception while reading, such
   * as a null stream when the resource is missing, clears instance, so the caller gets
   * IllegalStateException and no table.
   */
  public static void init(String f) {
    try {
      StringTable stable = instance = new StringTable();

      String name = f;
      InputStream in = null;
        
      try {
        stable.strings = new Hashtable();
        
        in = (resourceClass == null ?
            (resourceClass = loadClass("unnamed.StringTable")) :
            resourceClass)
            .getResourceAsStream(name);
        
        stable.loadProperties(in);
      } finally {
        IoUtils.closeInput(in);
      }
    } catch (Exception e) {
      instance = null;
    }
    
    if (instance == null) {
      throw new IllegalStateException();
    }
  }
  
  public static synchronized StringTable getInstance() {
    return instance;
  }

  private StringTable() { }

  public final String getString(String name) {
    return (String) strings.get(name);
  }

  /**
   * A missing key gives 0. A text value is parsed in base 16, so "ff" gives 255. The Integer
   * replaces the text, so whichever getter reads a key first fixes its value: "10" read here
   * becomes 16, and getDecimalInt then also returns 16.
   */
  public final int getHexInt(String name) {
    Object o = strings.get(name);

    if (o == null) {
      return 0;
    }

    if (o.getClass() == (stringClass == null ? 
        (stringClass = loadClass("java.lang.String")) :
        stringClass)) {
        Integer i = parseNumber((String) o, 16);
        
        strings.put(name, i);
        
        return i.intValue();
    } else {
      return ((Integer) o).intValue();
    }
  }

  public final int getDecimalInt(String name) {
    Object o = strings.get(name);

    if (o == null) {
      return 0;
    }

    // Reads a text value as base 10; a key already cached as an Integer is returned unparsed,
    // whatever base it was read in.
    if (o.getClass() == (stringClass == null ? 
        (stringClass = loadClass("java.lang.String")) :
        stringClass)) {
        Integer i = parseNumber((String) o, 10);
        
        strings.put(name, i);
        
        return i.intValue();
    } else {
      return ((Integer) o).intValue();
    }
  }

  /**
   * Any text that does not parse in the radix gives null rather than an exception.
   */
  private static Integer parseNumber(String t, int radix) {
    try {
      return new Integer(Integer.parseInt(t, radix));
    } catch (Exception e2) {
      return null;
    }
  }

  /**
   * Splits the stream byte by byte, with each byte cast to a char, so only single-byte characters
   * survive intact. A line whose first character is '#' is a comment. The key ends at the first
   * ':' and later colons belong to the value. Both parts are trimmed, which also drops a '\r'. For
   * example, "title: Hello\n" stores "title" → "Hello". A line with no ':' is discarded at its
   * newline.
   */
  private void loadProperties(InputStream resStream) throws IOException {
    StringBuffer s = new StringBuffer();
    boolean key = true, comm = false;
    int ch;
    String ckey = null;
    while ((ch = resStream.read()) != -1) {
      if (comm) {
        if (ch == '\n') {
          comm = false;
        }
      } else if (key) {
        if (s.length() == 0 && ch == '#') {
          comm = true;
        } else if (ch == ':') {
          ckey = s.toString().trim();
          s.delete(0, s.length());
          key = false;
        } else if (ch == '\n') {
          // ignore line termination for key. may be comments or white spaces
          // whish to ignore
          s.delete(0, s.length());
        } else {
          s.append((char) ch);
        }
      } else {
        if (ch == '\n') {
          String val = s.toString().trim();
          s.delete(0, s.length());
          key = true;

          strings.put(ckey, val);
        } else {
          s.append((char) ch);
        }
      }
    }

    // if reached end on value, store it's content
    if (!comm && !key && s.length() != 0) {
      // Stores the last value when the stream ends without a newline after it.
      String val = s.toString().trim();
      strings.put(ckey, val);
    }
  }
  
  //////////////////////////////////////////////////////// resources
  private static Class stringClass, resourceClass;

  /**
   * Turns a class that cannot be found into NoClassDefFoundError, which is unchecked.
   */
  private static Class loadClass(String class_) {
    try {
      return Class.forName(class_);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
