package unnamed;

/**
 * A record of a PersistentStore: its state and the id it is indexed under.
 */
public interface IndexedRecord extends Persistable {

	int getId();
}
