package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import java.io.IOException;
import java.util.Vector;

import stub.nokia.mid.s40.io.Connector;

public abstract class AsyncLocalMessageServer implements Runnable {
   private LocalMessageProtocolServerConnection serverConnection;
   private final String serverName;
   /**
    * A value of -1 means no limit; any other value caps how many handlers run checks for before
    * accepting again.
    */
   private final int maxClients;
   final Object lock;
   /**
    * Starts true, so stop has no effect until start has run; setting it also ends the loop in run.
    */
   private boolean stopped;
   Vector clients;
   String version;
   long sequence;
   public AsyncLocalMessageServer(String serverName, String version, int clientLimit, long serverVersion) {
      if (serverName != null && version != null) {
         if (1L >= 0L && 1L <= 4294967295L) {
            this.serverName = serverName;
            this.maxClients = clientLimit;
            this.version = version;
            this.sequence = 1L;
            this.stopped = true;
            this.clients = new Vector();
            this.lock = new Object();
         } else {
            throw new IllegalArgumentException("Invalid server version");
         }
      } else {
         throw new NullPointerException();
      }
   }

   public final void start() throws IOException {
      // Cleared before the connection opens, so the thread started at the end of this method
      // enters its accept loop.
      this.stopped = false;
      String url = "localmsg://:" + this.serverName;

      try {
         try {
            // If the stub Connector class can be loaded, it opens the URL; otherwise
            // ClassNotFoundException falls back to the platform Connector.
            Class.forName("stub.nokia.mid.s40.io.Connector");
            this.serverConnection = (LocalMessageProtocolServerConnection)Connector.open(url);
         } catch (ClassNotFoundException e) {
            this.serverConnection = (LocalMessageProtocolServerConnection)javax.microedition.io.Connector.open(url);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

      (new Thread(this)).start();
   }

   public final void stop() {
      if (!this.stopped) {
         try {
            // If close throws, the exception passes out unchecked and stopped stays false.
            this.serverConnection.close();
         } catch (Throwable thrown) {
            throw rethrow(thrown);
         }
         this.stopped = true;
         // Wakes run if it is waiting at the client limit, so it can see stopped and leave its
         // loop.
         synchronized(this.lock) {
            this.lock.notifyAll();
         }
         // Drains the list from the front, removing each handler before closing it.
         while(this.clients.size() > 0) {
            ConnectionHandler handler = (ConnectionHandler)this.clients.firstElement();
            this.clients.removeElementAt(0);
            handler.close();
         }
      }
   }

   public abstract ConnectionHandler createHandler(LocalMessageProtocolConnection connection);

   public void run() {
      while(!this.stopped) {
         try {
            // With a limit of 3 and three handlers listed, no accept happens and the thread waits
            // on lock until a handler leaves or stop runs.
            if (this.maxClients == -1 || this.clients.size() < this.maxClients) {
               ConnectionHandler handler = this.createHandler(this.serverConnection.acceptAndOpen());
               this.clients.addElement(handler);
               (new Thread(handler)).start();
               continue;
            }

            synchronized(this.lock) {
               try {
                  this.lock.wait();
               } catch (InterruptedException e) {
               }
            }
         } catch (IOException e) {
         }
      }

   }

   /**
    * The caller returns at once; the notify lets run accept again if it was waiting at the limit.
    */
   final void removeClient(final ConnectionHandler handler) {
      // a closing handler holds its own lock, and the notifiers send to the handlers holding the clients' lock:
      // the handler leaves the list from another thread, so neither waits for the other
      new Thread() {
         public void run() {
            clients.removeElement(handler);
            synchronized(lock) {
               lock.notifyAll();
            }
         }
      }.start();
   }

   /**
    * Returns the live Vector itself, so changes made through it affect the limit check in run.
    */
   public final Vector getClients() {
      return this.clients;
   }

   // passes checked exceptions on without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
