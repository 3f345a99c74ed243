package unnamed;

public final class ClientInfo {
    public String firstValue = null;
    public String secondValue = null;
    public String thirdValue = null;

    public ClientInfo(DiscoInfoIq context) {
    }
}
