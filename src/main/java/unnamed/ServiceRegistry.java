/*
 * Talks to the local service registry over the connection managed by ServiceConnection. discover,
 * register and deregister each build an "event" list with StructWriter and send it through request
 * while holding responseLock. Each then checks the echoed id and the status element of the reply
 * and calls releaseWait in finally. Incoming DiscoveryNotify messages reach onMessage, which looks
 * up a listener in callbacks by discovery id.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client of the local service registry: discovers, registers and
 * deregisters services.
 */
public final class ServiceRegistry extends ServiceConnection {
	  /**
	   * Maps an Integer discovery id to an AccountListener; onMessage reads it and stop clears it.
	   */
	  private Hashtable callbacks = new Hashtable();
	  
	  /**
	   * Each call creates and starts a new instance.
	   */
	  public static ServiceRegistry getInstance() {
	    ServiceRegistry s = new ServiceRegistry();
	    
	    s.start();
	    
	    return s;
	  }

	  private ServiceRegistry() {
	    // Passes the registry endpoint, the version string "1.0" and the single message name
	    // DiscoveryNotify.
	    super("localmsg://nokia.sa.service-registry", "1.0", new String[] { "DiscoveryNotify" } );
	  }

	  protected final void start() {
	    // connect to localmsg://
	    super.start();
	  }
	  
	  /**
	   * Clearing after super.stop leaves no listener entries behind.
	   */
	  public final void stop() {
	    super.stop();
	    
	    callbacks.clear();
	  }
	
	  /**
	   * A null protocols means "*". A list that is neither "*" nor valid throws
	   * IllegalArgumentException. The request uses discovery id 1, no notification support and
	   * empty metadata. A reply status of Ok returns the parsed services, NoneFound returns null
	   * rather than an empty array, Fail throws IllegalArgumentException, and anything else throws
	   * IOException.
	   */
	  public final synchronized ServiceDescriptor[] discover(String service, 
	                                                   String protocols, 
	                                                   String providerFilter, 
	                                                   byte[] metadataFilter, 
	                                                   AccountListener listener, 
	                                                   int discoveryId) 
	                                                   throws IOException {
	    // a single discovery session with id 1 is used
	    final int sessionId = 1;
	    if (sessionId < 0 || sessionId > 255) {
	      throw new IllegalArgumentException("Invalid session id");
	    }
	    
	    checkConnected();

	    // check api version
	    if (protocols == null) {
	      protocols = "*";
	    } else if (!"*".equals(protocols) && 
	        !ProtocolVersionMessages.isValidVersionList(protocols)) {
	      throw new IllegalArgumentException("Invalid protocolVersions");
	    }
	    
	    // write discoverey request
	    StructWriter s = new StructWriter();
	    // event={name, discovery_id, notify_support, service, protocol_versions, metadata_encoding, metadata}
	    s.beginList("event");
	    s.writeTypedString("name", "Discovery");
	    s.writeNamedByte("discovery_id", sessionId);
	    s.writeBool("notify_support", false);
	    s.writeString("service", service);
      s.writeString("protocol_versions", protocols);
      s.writeString("metadata_encoding", "");
      s.writeBytes("metadata", new byte[0]);
	    s.endList();
	    
	    byte[] msg = s.buffer.toByteArray();

	    // releaseWait sits in finally, so it runs after every request, whether the reply is
	    // returned, rejected or fails to parse.
	    synchronized(responseLock) {
  	    try {
  	      try {
            BinaryReader r = request("Discovery", msg);
            
            int id = r.readElementNamed("discovery_id").getInt();
            
            // The reply must echo discovery id 1.
            if (id != sessionId) {
              throw new IOException("Session id mismatch");
            }
            
            // we should get either Ok, NoneFound or Fail
            String status = r.readElementNamed("status").getString();
            if (status.equalsIgnoreCase("Ok")) {
              // read all services
              return parseServices(r);
            } else if (status.equalsIgnoreCase("Fail")) {
              throw new IllegalArgumentException("Invalid discovery parameters");
            } else if (status.equalsIgnoreCase("NoneFound")) {
              return null;
            } else {
              throw new IOException("Unexpected status: " + status);
            }
  	      } catch (ValidationException e) {
            // ValidationException from the reader is turned into an IOException.
            throw new IOException("Message error: " + e);
          }
        } finally {
          releaseWait();
        }
	    }
	  }

	  /**
	   * Reads service, provider, metadata_encoding and metadata in this fixed order, then the
	   * service_data end marker (type -2). The provider element must have type 12. Empty metadata
	   * turns both metadata and its encoding into null.
	   */
	  private static ServiceDescriptor parseService(BinaryReader r) {
	    // { service, provider, metadata_encoding, metadata, service_data=end }
      String service = r.readElementNamed("service").getString();
      Element providerElement = r.readElementNamed("provider");
      providerElement.checkType((byte) 12);
      String provider = providerElement.stringValue;
      String metadataEncoding = r.readElementNamed("metadata_encoding").getString();
      byte[] metadata = (byte[]) r.readElementOfType("metadata", 16).getValue(2);
      r.readElementOfType("service_data", -2);
      
      if (metadata != null && metadata.length == 0) {
        metadata = null;
        metadataEncoding = null;
      }
      
      return new ServiceDescriptor(service, provider, metadataEncoding, metadata);
	  }
	  
	  /**
	   * After the service_datas opener (type 16), each type 14 service_data element is parsed into
	   * a descriptor. Reading stops at the type -2 element named service_datas. Any other element
	   * type throws IOException. The result keeps the reply order and may be empty.
	   */
	  private ServiceDescriptor[] parseServices(BinaryReader r) throws IOException {
      // { service_datas = { service_data }, ..., service_datas=end }
	    r.readElementOfType("service_datas", 16);
	    
	    boolean ended = false;
	    
	    Vector ret = new Vector();
	    
	    while (!ended) {
	      Element e = r.readElement();
	      
	      switch (e.type) {
	        case -2: {
	          // Type -2 elements with other names are skipped and reading continues.
	          if (e.name.equals("service_datas")) {
	            ended = true;
	          }
	          break;
	        }
	        case 14: {
	          if (!e.name.equals("service_data")) {
	            throw new IOException("Invalid structure");
	          }
	          
	          // read single service
	          ServiceDescriptor s = parseService(r);
	          
	          ret.addElement(s);
	          break;
	        }
	        default: {
	          throw new IOException("Invalid structure");
	        }
	      }
	    }
	    // read all services
	    ServiceDescriptor[] a = new ServiceDescriptor[ret.size()];
	    ret.copyInto(a);
	    return a;
	  }
	  
	  /**
	   * Sends trans_id 1 and uses "" and an empty array when the descriptor has no metadata. On Ok
	   * it consumes the closing event marker; Fail throws IllegalArgumentException and any other
	   * status throws IOException. Every throwable, checked IOException included, leaves through
	   * sneakyThrow unchanged, even though no throws clause is declared.
	   */
	  public final synchronized void register(ServiceDescriptor d, String protocolVersions) {
	    try {
	    checkConnected();

	    // write register request
	    StructWriter s = new StructWriter();
	    // event={name, trans_id, service, provider, protocol_versions, metadata_encoding, metadata}
	    s.beginList("event");
	    s.writeTypedString("name", "Register");
      s.writeNamedByte("trans_id", 1);
      s.writeString("service", d.name);
      s.writeUrlString("provider", d.provider);
      s.writeString("protocol_versions", protocolVersions);
      s.writeString("metadata_encoding", (d.metadataEncoding != null) ? d.metadataEncoding : "");
      s.writeBytes("metadata", (d.metadata != null) ? d.metadata : new byte[0]);
      s.endList();
      
      byte[] msg = s.buffer.toByteArray();
	      
	    synchronized(responseLock) {
	      try {
          BinaryReader r = request("Register", msg);
          
          int transId = r.readElementNamed("trans_id").getInt();
          
          // we should get either Ok or Fail
          String status = r.readElementNamed("status").getString();
          
          // Both trans_id and status are read before the id is checked, so a mismatch is reported
          // only after the two elements are consumed.
          if (transId != 1) {
            throw new IOException("Transaction error");
          }
          
          if ("Ok".equalsIgnoreCase(status)) {
            // read event={"Register"}
            r.readElementOfType("event", -2);
          } else if ("Fail".equalsIgnoreCase(status)) {
            throw new IllegalArgumentException("Invalid registration");
          } else {
            throw new IOException("Unexpected status: " + status);
          }
        } catch (ValidationException e) {
          throw new IOException("Message error: " + e);
        } finally {
          releaseWait();
        }
      }
	    } catch (Throwable t) {
	      throw sneakyThrow(t);
	    }
	  }
	  
	  /**
	   * Works like register, but Fail returns false instead of throwing, and Ok returns true after
	   * consuming the closing event marker.
	   */
	  public final synchronized boolean deregister(String service, String provider) {
	    try {
	    checkConnected();

	    // write deregister request
	    StructWriter s = new StructWriter();
      // event={name, trans_id, service, provider}
      s.beginList("event");
      s.writeTypedString("name", "Deregister");
      s.writeNamedByte("trans_id", 1);
      s.writeString("service", service);
      s.writeUrlString("provider", provider);
      s.endList();
      
      byte[] msg = s.buffer.toByteArray();
        
      synchronized(responseLock) {
        try {
          BinaryReader r = request("Deregister", msg);
          
          int transId = r.readElementNamed("trans_id").getInt();
          
          // we should get either Ok or Fail
          String status = r.readElementNamed("status").getString();
          
          if (transId != 1) {
            throw new IOException("Transaction error");
          }
          
          if ("Ok".equalsIgnoreCase(status)) {
            // read event={"Deregister"}
            r.readElementOfType("event", -2);
            return true;
          } else if ("Fail".equalsIgnoreCase(status)) {
            return false;
          } else {
            throw new IOException("Unexpected status: " + status);
          }
        } catch (ValidationException e) {
          throw new IOException("Message error: " + e);
        } finally {
          releaseWait();
        }
      }
	    } catch (Throwable t) {
	      throw sneakyThrow(t);
	    }
	  }
	  
	  /**
	   * handles a DiscoveryNotify message from the registry.
	   * @param data raw message
	   */
	  protected final void onMessage(byte[] data) {
	    // event={name("DiscoveryNotify"), discovery_id, register_op={ service_data={...}, ... }}
	    try {
        // Expects an event list (type 14), then a name of type 13 equal to DiscoveryNotify, then
        // discovery_id and register_op, in that order.
        BinaryReader r = new BinaryReader(data, 0, data.length);
	    
        r.readElementOfType("event", 14);
        
        // ignore name
        r.readElementChecked("name", 13, "DiscoveryNotify");
        
        int id = r.readElementNamed("discovery_id").getInt();
        
        r.readElementNamed("register_op");
        
        AccountListener c = (AccountListener) callbacks.get(new Integer(id));
        
        // The service_data body is parsed only when a listener is stored for this discovery id.
        if (c != null) {
          // added service
          r.readElementOfType("service_data", 14);
          
          parseService(r);
        }
      } catch (Exception e) {
        // malformed messages are ignored
      }

	  }

	  // rethrows checked exceptions without declaring them
	  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	    // The cast is erased at runtime, so the original throwable propagates as it is. Callers
	    // infer T as RuntimeException, which lets them throw checked exceptions without declaring
	    // them. The RuntimeException return type is never produced; it lets callers write throw.
	    throw (T) thrown;
	  }
}
