package unnamed;

public interface ChatSource {
    String getLabel();
    long   getStartTime();
    long   getEndTime();
    FileEntry       getJid();
}
