package unnamed;

final class PingTask implements Runnable {

  private final XmppConnection xmppConnection;

  boolean stopped = false;

  Timer2 timer = null;

  public PingTask(XmppSessionHandler session, XmppConnection xmppConnection) {
    this.xmppConnection = xmppConnection;
    timer = new Timer2(this);
  }

  public final void run() {
    WhitespacePing ping = new WhitespacePing();
    while (!stopped) {
      synchronized (this) {
        try {
          xmppConnection.send(ping);
          wait(840000L);
        } catch (Exception e) {
        }
      }
    }
  }
}
