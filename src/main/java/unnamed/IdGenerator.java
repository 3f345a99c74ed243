package unnamed;

/**
 * Hands out contact ids, distinct for the life of the process.
 */
public final class IdGenerator {
    public static final IdGenerator instance = new IdGenerator();

    private long lastId = 0;

    private IdGenerator() {
    }

    public final synchronized long nextId() {
        return ++this.lastId;
    }
}
