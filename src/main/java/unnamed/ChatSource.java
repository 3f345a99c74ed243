/*
 * Read-only view of a source's label, modification time, size and file.
 */
package unnamed;

public interface ChatSource {
    String getLabel();
    long   getModifiedTime();
    long   getSize();
    FileEntry       getFile();
}
