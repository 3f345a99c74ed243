package unnamed;

/**
 * Is told about the account of an AccountManager; a non-null listener keeps the account monitor thread
 * running.
 */
public interface AccountListener {
}
