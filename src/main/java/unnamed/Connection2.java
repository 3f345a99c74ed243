package unnamed;

public interface Connection2
{
    void sendStanza(Stanza stanza) throws StatusException;

    void login(String userName, String password, String resource);

    void disconnect();

    boolean isConnected();

    void register(String userName, String password, String server, String nickname) throws StatusException;

    void send(SessionListener listener);

    Contact2 fetchInfo(String id) throws StatusException;

    void deleteItem(String id) throws StatusException;

    void sendRequest(AccountSettings settings) throws StatusException;

    void setEnabled(String id, boolean enabled);

    void updateOption(String name, StreamChannel channel) throws StatusException;

    void saveContact(Profile profile, String group, boolean notify) throws StatusException;

    SearchField[] getEntries() throws StatusException;

    boolean isReady();

    void applyEntries(SearchField[] fields, Callback listener) throws StatusException;

    void addItem(String id, GeoLocation location, String text) throws StatusException;
}
