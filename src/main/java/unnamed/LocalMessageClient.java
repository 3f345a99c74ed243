/*
 * Client side of the local message protocol: it connects to an endpoint, checks a protocol version
 * and runs a receive thread that routes each incoming message. Messages whose event name matches
 * one of eventNames go to a MessageDispatcher worker; all others are treated as replies and handed
 * to the caller blocked in requestWithTimeout, found by transaction id. pendingResponses maps each
 * id first to a waiter object and then to the reply's BinaryReader, and it is shared between
 * callers and the receive thread. disconnect clears the connection, wakes every waiter and stops
 * the worker.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Enumeration;

import stub.nokia.mid.s40.io.Connector;

public class LocalMessageClient extends MessageListener implements Runnable {
   private String endpoint;
   private String protocolName;
   private String protocolVersion;
   private LocalMessageProtocolConnection connection;
   private String[] eventNames;
   private MessageDispatcher worker;
   /**
    * Keyed by Long transaction id; each value is the object a caller waits on, until the receive
    * thread replaces it with the reply's BinaryReader.
    */
   private OrderedHashtable pendingResponses = null;
   private long transactionCounter = 0L;

   public LocalMessageClient(String endpoint, String protocolName, String[] eventNames) {
      this.pendingResponses = new OrderedHashtable();
      this.endpoint = endpoint;
      this.protocolName = protocolName;
      this.eventNames = eventNames;
   }

   public final boolean isConnected() {
      boolean connected = false;
      if (this.connection != null) {
         connected = true;
      }

      return connected;
   }

   /**
    * Turns a closed connection into an IOException that passes out unchecked through rethrow.
    */
   private void ensureConnected() {
      try {
         if (!this.isConnected()) {
            throw new IOException("ServiceConnection closed");
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Returns at once when already connected; being synchronized, two callers cannot open two
    * connections.
    */
   public final synchronized void connect() {
      try {
         if (this.connection != null) {
            return;
         }

         try {
            Class.forName("stub.nokia.mid.s40.io.Connector");
            this.connection = (LocalMessageProtocolConnection)Connector.open(this.endpoint, 3, true);
         } catch (ClassNotFoundException e) {
            this.connection = XmlEscaper.openLocalConnection(this.endpoint);
         }

         if (this.protocolName != null) {
            // A null result means no supported version was found, so the connection is closed
            // again before the IOException.
            this.protocolVersion = ProtocolVersionMessages.queryProtocolVersion(this.connection, this.protocolName);
            if (this.protocolVersion == null) {
               this.disconnect();
               throw new IOException("no supported protocol version found");
            }

            // keep only the first two parts of the version
            int dot;
            // For "2.1.3" the second dot is at 3, giving "2.1"; "2" and "2.1" stay as they are.
            if ((dot = this.protocolVersion.indexOf(46)) != -1 && (dot = this.protocolVersion.indexOf(46, dot + 1)) != -1) {
               this.protocolVersion = this.protocolVersion.substring(0, dot);
            }

            // fails on a version that is not a number
            Double.parseDouble(this.protocolVersion);
         }

         (new Thread(this)).start();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void disconnect() {
      if (this.connection != null) {
         XmlEscaper.closeLocalConnection(this.connection);
         this.connection = null;
         // Each entry is removed before its waiter is notified, so a woken caller finds no reply,
         // and ensureConnected then reports the closed connection.
         Enumeration keys = this.pendingResponses.keys();

         // wake callers still waiting for a response
         while(keys.hasMoreElements()) {
            Object waiter;
            if ((waiter = this.pendingResponses.remove(keys.nextElement())) != null) {
               synchronized(waiter) {
                  waiter.notifyAll();
               }
            }
         }
      }

      // Clears the worker's running flag and notifies its monitor, so a waiting worker can see the
      // flag.
      if (this.worker != null) {
         MessageDispatcher activeWorker;
         (activeWorker = this.worker).running = false;
         synchronized(activeWorker) {
            activeWorker.notifyAll();
         }
      }

   }

   public final void send(byte[] data) {
      this.sendBytes(data, 0, data.length);
   }

   private synchronized void sendBytes(byte[] data, int offset, int length) {
      try {
         this.ensureConnected();
         this.connection.send(data, 0, length);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Post-increment, so the first id is 0; synchronized, so concurrent callers get distinct ids.
    */
   public final synchronized long nextTransactionId() {
      return this.transactionCounter++;
   }

   // subclasses override this to handle event messages
   protected void onMessage(byte[] data) throws IOException, ValidationException {
   }

   public final BinaryReader request(byte[] data, long transactionId) throws IOException, ValidationException {
      return this.requestWithTimeout(data, transactionId, 5000L);
   }

   /**
    * The waiter is registered before sending and the send happens while holding its monitor; the
    * receive thread notifies under that same monitor, so a fast reply cannot arrive before wait
    * starts.
    */
   public final BinaryReader requestWithTimeout(byte[] data, long transactionId, long timeout) throws IOException {
      this.ensureConnected();
      Object waiter = new Object();
      Long key = new Long(transactionId);
      this.pendingResponses.putOrdered(key, waiter, true);
      synchronized(waiter) {
         this.send(data);

         try {
            waiter.wait(timeout);
         } catch (InterruptedException e) {
            ;
         }
      }

      Object response;
      // An entry that is missing or still holds the waiter means no reply came in time; if the
      // connection closed meanwhile, ensureConnected reports that instead of the timeout.
      if ((response = this.pendingResponses.remove(key)) != null && response instanceof BinaryReader) {
         return (BinaryReader)response;
      } else {
         this.ensureConnected();
         throw new IOException("Request timed out");
      }
   }

   public void run() {
      // The loop receives through this local copy, while this.connection turning null signals it
      // to stop; one message object is reused for every receive.
      LocalMessageProtocolConnection activeConnection = this.connection;
      LocalMessageProtocolMessage message = null;
      if (activeConnection != null) {
         message = activeConnection.newMessage((String)null);
      }

      while(this.connection != null) {
         try {
            activeConnection.receive(message);
         } catch (IOException e) {
            this.disconnect();
            return;
         }

         try {
            // Only the first getLength bytes are copied, so the reader's data does not depend on
            // the shared message object.
            byte[] data = new byte[message.getLength()];
            System.arraycopy(message.getData(), 0, data, 0, data.length);
            BinaryReader reader = new BinaryReader(data);
            String eventName = getEventName(reader);
            // A disconnect during parsing ends the thread.
            if (this.connection == null) {
               return;
            }

            // messages of the subscribed events go to the worker thread
            if (this.eventNames != null) {
               int index = 0;

               boolean subscribed;
               while(true) {
                  if (index < this.eventNames.length) {
                     if (!this.eventNames[index].equalsIgnoreCase(eventName)) {
                        ++index;
                        continue;
                     }

                     subscribed = true;
                     break;
                  }

                  subscribed = false;
                  break;
               }

               if (subscribed) {
                  // The worker thread is created on the first subscribed event and reused
                  // afterwards.
                  if (this.worker == null) {
                     this.worker = new MessageDispatcher(this);
                     (new Thread(this.worker)).start();
                  }

                  this.worker.enqueue(message);
                  continue;
               }
            }

            // look for the transaction id; an "event" element of type -2 ends the search
            Element element;
            String elementName;
            do {
               element = reader.readElement();
               elementName = element.name;
               if ("event".equalsIgnoreCase(elementName) && element.type == -2) {
                  element = null;
                  break;
               }
            } while(!"trans_id".equalsIgnoreCase(elementName) && !"discovery_id".equalsIgnoreCase(elementName));

            Long transactionId;
            if (element == null) {
               transactionId = null;
            } else {
               long value;
               // Any other element type throws ValidationException, which the catch below turns
               // into dropping this message.
               switch(element.type) {
               case 2:
                  value = element.getInt();
                  break;
               case 4:
                  value = element.getShort();
                  break;
               case 5:
                  value = element.getUnsignedInt();
                  break;
               case 7:
                  value = element.getUnsignedInt();
                  break;
               default:
                  throw new ValidationException("Invalid element type");
               }

               transactionId = new Long(value);
            }

            if (transactionId == null) {
               // read again from just after the event name
               getEventName(reader = new BinaryReader(data));
            }

            // without an id the answer goes to the oldest pending request
            if (transactionId == null) {
               OrderedHashtable pending = this.pendingResponses;
               if (pending.keys == null) {
                  transactionId = null;
               } else {
                  Object oldest = pending.keys.elementAt(0);
                  pending.keys.removeElementAt(0);
                  transactionId = (Long)oldest;
               }
            }

            Object waiter;
            // A reply that nobody waits for, such as one arriving after a timeout removed its
            // entry, is dropped.
            if ((waiter = this.pendingResponses.get(transactionId)) != null) {
               synchronized(waiter) {
                  this.pendingResponses.putOrdered(transactionId, reader, false);
                  waiter.notifyAll();
               }
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Consumes the event element and its name element, leaving the reader just after them, and
    * returns the name's text through getUri.
    */
   private static String getEventName(BinaryReader reader) {
      reader.readElementOfType("event", 14);
      return reader.readElementNamed("name").getUri();
   }

   // passes checked exceptions on without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
