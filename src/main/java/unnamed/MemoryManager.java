package unnamed;

/**
 * Lowest phonebook uid that new contacts may take once the phonebook was cleared
 * (the uids below it, such as the own account's 1073741823, are reserved).
 */
final class MemoryManager {
    static final MemoryManager config = new MemoryManager();
    private long firstFree;

    synchronized void reserve(long uid) {
        if (uid > firstFree) {
            firstFree = uid;
        }
    }
}
