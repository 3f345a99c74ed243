/*
 * Describes one file or directory by its path, from which it derives the name, the directory flag
 * and the MIME type. The first successful exists() call reads the modification time, size and
 * write access from the device file system and caches them. Unknown time and size are -1.
 * writeState and readState save and restore the state, and the entry acts as its own chat source,
 * labelled by its title or else its name. Static helpers map extensions to MIME types through two
 * parallel arrays, and also format URLs, file names and sizes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileEntry implements Persistable, ChatSource {
  // system-local directory separator
  private static char separator = System.getProperty("file.separator").charAt(0);
  private String url, name;
  /**
   * A size other than -1 makes checkExists skip the file system, because it counts as already
   * verified.
   */
  private long modified = -1, size = -1;
  private boolean directory;
  private boolean readOnly;
  private String extension; // user for simple content recognition
  private String title;

  //////////////////// mime types
  private static final String[] EXTENSIONS = {
    "jpg", "jpeg", "jpg", "bmp", 
    "gif",  "png", 
    "mp3", "mid", "wav", "aac", "amr",
    "mxmf", "jts", "sis", "cscl", "xml", "jar"
  };
  
  /**
   * Indexed in parallel with EXTENSIONS, and lookups take the first match in either direction. So
   * "jpg" gives image/jpeg, "image/jpg" maps back to "jpg", and the shared text/xml entry maps
   * back to "cscl".
   */
  private static final String[] MIME_TYPES = {
    "image/jpeg", "image/jpeg", "image/jpg", "image/bmp", 
    "image/gif", "image/png",
    "audio/mpeg", "audio/midi", "audio/x-wav",            "audio/aac",      "audio/amr", 
    "audio/vnd.nokia.mobile-xmf", "audio/x-tone-seq",      "application/vnd.symbian.install",  "text/xml; charset=\"utf8\"", "text/xml; charset=\"utf8\"", "application/java-archive"
  };


  /**
   * Lower-cases ext and returns the MIME type at the first matching index, so "MP3" gives
   * "audio/mpeg". Returns null for null or an unlisted extension.
   */
  public static final String mimeForExtension(String ext) {
    if (ext == null) {
      return null;
    }

    String result = null;

    ext = ext.toLowerCase();

    for (int i = 0; i < EXTENSIONS.length; i++) {
      if (ext.equals(EXTENSIONS[i])) {
        result = MIME_TYPES[i];
        break;
      }
    }
    return result;
  }

  /**
   * Compares case-insensitively, so "IMAGE/PNG" gives "png"; returns null for null or an unknown
   * type.
   */
  public static final String extensionForMime(String mime) {
    if (mime == null) {
      return null;
    }

    String result = null;

    for (int i = 0; i < MIME_TYPES.length; i++) {
      if (mime.equalsIgnoreCase(MIME_TYPES[i])) {
        result = EXTENSIONS[i];
        break;
      }
    }
    return result;
  }

  //////////////////// constructors
  public FileEntry() {

  }

  /**
   * Joins base and name with no separator added, so base must end with one. A name ending in the
   * separator marks a directory and loses that character: "music/" gives "music". The name must
   * not be empty, because its last character is read.
   */
  public FileEntry(String base, String name) {
    if (base == null) {
      throw new NullPointerException();
    }

    this.url = base + name;
    this.name = name;

    String res;
    if (name.charAt(name.length() - 1) == separator) {
      res = name.substring(0, name.length() - 1);
    } else {
      res = null;
    }

    if (res != null) {
      this.name = res;
      directory = true;
    } else {
      directory = false;
    }
  }

  /**
   * With '/' as the separator, "/a/b/" is a directory: the search for the previous separator
   * starts at index 3 and finds index 2, so name is "b". For "/a/c.txt" the name is "c.txt".
   */
  public FileEntry(String url) {
    this.url = url;
    if (url.charAt(url.length() - 1) == separator) {
      // check previous separator
      int pos = url.lastIndexOf(separator, url.length() - 2);
      directory = true;
      name = url.substring(pos + 1, url.length() - 1);
    } else {
      int pos = url.lastIndexOf(separator);
      directory = false;
      name = url.substring(pos + 1);
    }
  }
  
  public final void setTitle(String t) {
    this.title = t;
  }

  /**
   * Entries of exactly the same class are equal when their urls are equal. ret is 1 for a decided
   * true, -1 for a decided false, and 0 when the urls must be compared.
   */
  public final boolean equals(Object o) {
    int ret = 0;

    if (this == o) {
      ret = 1;
    } else if (o == null) {
      ret = -1;
    } else if (getClass() != o.getClass()) {
      ret = -1;
    }

    if (ret != 0) {
      return ret == 1 ? true : false;
    }

    FileEntry f = (FileEntry) o;

    return MiscUtil.objectsEqual(this.url, f.url);
  }

  /**
   * Returns the text after the last separator, or the whole string if there is none. Returns null
   * for null, empty or directory-style input.
   */
  public static final String fileNameOf(String url) {
    if (url == null || url.length() == 0) {
      return null;
    }

    if (url.charAt(url.length() - 1) == separator) {
      return null;
    }

    int pos = url.lastIndexOf(separator);
    return pos == -1 ? url : url.substring(pos + 1);
  }

  ///////////////////////// checkers
  public final boolean exists() {
    return checkExists(false);
  }

  /**
   * Opens a read connection and, if the target exists, caches the time, the size (including
   * subdirectories for a directory) and write access. A SecurityException on an audio type retries
   * once with the DRM suffix. Other failures reset size and modified to -1. The connection is
   * closed on every path.
   */
  private boolean checkExists(boolean drm) {
    if (size != -1) {
      return true;
    }
    
    FileConnection c = null;

    boolean res = false;

    try {
      String suff = toFileUrl(url);

      if (drm) {
        suff += "?drm=dec+play+preview";
      }

      c = (FileConnection) Connector.open(suff, Connector.READ);

      if (c.exists()) {
        modified = c.lastModified();
        if (directory) {
          size = c.directorySize(true);
        } else {
          size = c.fileSize();
        }
        
        readOnly = !c.canWrite();

        res = true;
      } else {
        res = false;
      }
    } catch (SecurityException se) {
      // try to check spec for drm-content
      String mime;
      if (!drm && (mime = getMimeType()) != null && mime.startsWith("audio")) {
        return checkExists(true);
      } else {
        size = modified = -1;
      }
    } catch (Exception e) {
      size = modified = -1;
    } finally {
      if (c != null) {
        try {
          c.close();
        } catch (IOException e) {
        }
      }
    }

    return res;
  }

  //////////////////////// getters
  public final long getModifiedTime() {
    return modified;
  }

  public final boolean isDirectory() {
    return directory;
  }

  public final String getName() {
    return name;
  }

  public final String getPath() {
    return url;
  }

  public final String getUrl() {
    return toFileUrl(url);
  }

  public static String toFileUrl(String url) {
    if (url == null) 
      return null;
    
    if (url.trim().length() == 0) 
      return url;
    
    if (url.length() >= "file://".length()) {
      if (url.substring(0, "file://".length()).equals("file://")) {
        return url;
      }
    }
    
    return "file://" + url;
  }

  public final boolean isReadOnly() {
    return readOnly;
  }
  
  public final String getMimeType() {
    if (extension == null) {
      extension = extensionOf(name);
    }

    return mimeForExtension(extension);
  }

  /**
   * Returns the upper-cased subtype after the slash, so "image/jpeg" gives "JPEG".
   */
  public final String getFormat() {
    if (directory) {
      return null;
    }

    String mime = getMimeType();

    if (mime == null) {
      return null;
    }

    // extract subtype
    return mime.substring(mime.indexOf('/') + 1).toUpperCase();
  }

  public final String getSizeText() {
    return formatSize(size);
  }

  /**
   * Uses localized format 20 below 1024, 129 for kilobytes and 137 for megabytes, with truncating
   * division. 5000 gives 4 with format 129, 3000000 gives 2 with format 137, and negative sizes
   * give "-".
   */
  public static final String formatSize(long size) {
    if (size < 0) {
      return "-";
    }
    
    String format = null;
    
    if (size < 1024) {
      format = LocalStrings.getLocalized(20);
    } else if (size < 1024 * 1024) {
      format = LocalStrings.getLocalized(129);
      size /= 1024;
    } else {
      format = LocalStrings.getLocalized(137);
      size /= 1024 * 1024;
    }
    return DateFormatter.replaceTokens(new String[] {
      "%U", Long.toString(size)
    }, format);
  }

  /**
   * Reads the fields in the order writeState writes them; readOnly is not stored. A restored size
   * other than -1 lets exists() return true without a file check.
   */
  public final void readState(DataInputStream in) throws IOException {
    url = FileStore.readString(in);
    name = FileStore.readString(in);
    modified = in.readLong();
    size = in.readLong();
    directory = in.readBoolean();
    extension = FileStore.readString(in);
    title = FileStore.readString(in);
  }

  public final void writeState(DataOutputStream out) throws IOException {
    FileStore.writeString(url, out);
    FileStore.writeString(name, out);
    out.writeLong(modified);
    out.writeLong(size);
    out.writeBoolean(directory);
    FileStore.writeString(extension, out);
    FileStore.writeString(title, out);
  }

  /**
   * "a.tar.gz" gives "gz" and "file." gives "", while a name without a dot gives null.
   */
  public static String extensionOf(String name) {
    if (name == null) {
      return null;
    }

    String ext = null;
    int pos;
    if ((pos = name.lastIndexOf('.')) != -1) {
      ext = name.substring(pos + 1);
    }
    return ext;
  }

  // ////////////////////////// CHAT SOURCE implementation
  public final FileEntry getFile() {
    return this;
  }

  public final long getSize() {
    return size;
  }

  public final String getLabel() {
    if (title != null) {
      return title;
    }

    return name;
  }
}
