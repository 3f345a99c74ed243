/*
 * Declares the storage and lookup operations an implementation supplies: the local JID, strings
 * and byte arrays by id, and contact, group and pending-contact lists as UiFunction arrays. It
 * also covers name lookups, value encoding and decoding, record insertion and lookup, the store
 * name and a status update.
 */
package unnamed;

public interface StorageApi {

  public abstract String getLocalJid();

  public abstract String getStringById(long childIndex);

  public abstract byte[] getPayloadBytes();

  public abstract byte[] readAllBytes();

  public abstract byte[] getBytesById(long childIndex);

  public abstract UiFunction[] listContacts();

  public abstract UiFunction[] listGroups();

  public abstract UiFunction[] listPendingContacts();

  public abstract String findByName(String name);

  public abstract String getNameById(long id);

  public abstract String encodeValue(String str);

  public abstract String decodeValue(String base64String);

  public abstract String addRecord(String groupName, String listName,
                                   String channelId, String childId,
                                   boolean serialize);

  public abstract String lookupEntry(String channelId, String childId);

  public abstract String getStoreName();

  public abstract void setStatus(int statusId, long timestamp);
}
