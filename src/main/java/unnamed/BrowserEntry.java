package unnamed;

public interface BrowserEntry {
    String getLabel();
    long   getModifiedTime();
    long   getSize();
    FileEntry       getFile();
}
