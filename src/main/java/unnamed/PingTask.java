/*
 * Sends a whitespace ping over the connection, then waits 840000 ms (14 minutes), repeating until
 * stopped is set; send failures are ignored.
 */
package unnamed;

final class PingTask implements Runnable {

  private final XmppConnection xmppConnection;

  boolean stopped = false;

  WorkerThread keepAlive = null;

  public PingTask(XmppSessionHandler session, XmppConnection xmppConnection) {
    this.xmppConnection = xmppConnection;
    keepAlive = new WorkerThread(this);
  }

  public final void run() {
    WhitespacePing ping = new WhitespacePing();
    while (!stopped) {
      synchronized (this) {
        try {
          xmppConnection.sendPacket(ping);
        } catch (Exception e) {
        }
        try {
          // A notify on this task ends the wait early.
          wait(840000L);
        } catch (InterruptedException e) {
        }
      }
    }
  }
}
