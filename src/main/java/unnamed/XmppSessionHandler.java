package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/** Handles an XMPP session and all messages relating to sessions */
public final class XmppSessionHandler 
implements StateListener, ResultListener {
  
  private final Vector listeners = new Vector();  
  
  private boolean initialized;
  private XmppConnection connection;
  
  private final PingTask pinger;
  
  private ItemIndex searchIndex;
  private boolean searchFieldsLoaded;
  
  private boolean servicesDiscovered;
  
  /**
   * Creates a session handler
   * @param connection XmppConnection to handle
   * @exception NullPointerException if <i>connection</i> is null
   */
  public XmppSessionHandler(XmppConnection connection) {
    // throw exception if connection is null
    if (connection == null) {
      throw new NullPointerException("Missing XmppConnection");
    }
    this.connection = connection;
    connection.addListener(this);
    this.initialized = false;
    // initialize pinger for keeping connection alive
    this.pinger = new PingTask(this, connection);
    this.pinger.keepAlive.start();
  }
  
  /**
   * Dispatches on the packet's type code. A packet that a pending request is waiting for goes to
   * that waiter. Other packets go to the listeners or get an automatic reply.
   */
  public final void onResult(ValueProvider2 vp) {
    switch (vp.getValue()) {
      case 3 : {
        // hand the packet to a registered waiter
        ErrorPacket packet = (ErrorPacket)vp;
        String key = packet.getId();
        MessageCache cache = MessageCache.getInstance();
        RequestWaiter mw = cache.takeEntry(key);
        // found a registered waiter
        if (mw != null) {
          // The result is stored before the wake-up so the woken thread finds it set. notifyAll
          // must be called while holding the waiter's monitor, or Java throws
          // IllegalMonitorStateException.
          mw.setResult(vp);
          synchronized (mw) {
            mw.notifyAll();
          }
        }
        break;
      }
      case 4 : {
        ContactList2 dip = (ContactList2)vp;
        String key = dip.getId();
        MessageCache cache = MessageCache.getInstance();
        RequestWaiter mw = cache.takeEntry(key);
        // With no waiter, the items are fanned out to the listeners. Item codes 3 and 2 both count
        // as errors, code 4 is a message, and any other code is dropped.
        if (mw == null) {
          // no waiter registered - forward the items to the listeners
          Vector ev = dip.items;
          if (ev != null) {
            for (Enumeration e = ev.elements(); e.hasMoreElements(); ) {
              ResponseItem mi = (ResponseItem)e.nextElement();
              int type = mi.code;
              if (type == 4) {
                // notify handlers about message
                for (int i = 0; i < listeners.size(); ++i) {
                  ContactCallback ecl = 
                  (ContactCallback)listeners.elementAt(i);
                  ecl.onMessage(mi.text);
                }
                continue;
              }
              if (type == 3) {
                // notify handlers about error
                for (int i = 0; i < listeners.size(); ++i) {
                  ContactCallback ecl = 
                  (ContactCallback)listeners.elementAt(i);
                  ecl.onError(mi.text);
                }
                continue;
              }
              if (type == 2) {
                for (int i = 0; i < listeners.size(); ++i) {
                  ContactCallback ecl = 
                  (ContactCallback)listeners.elementAt(i);
                  ecl.onError(mi.text);
                }
              }
            }
          }
          // answer the sender with a subscribe packet
          try {
            // The reply reuses the incoming id as its key so the sender can match it. A send
            // failure is swallowed by the break, and the listeners have already been notified.
            Jid jid = new Jid();
            jid.parse(dip.getFrom());
            String id = jid.getFullJid();
            connection.sendPacket(PacketFactory.newRosterResult(key, id));
            return;
          } catch (StreamException se) {
            break;
          }
        }
        // A waiter takes the whole packet, and its items are then not forwarded to the listeners.
        mw.setResult(dip);
        synchronized (mw) {
          mw.notifyAll();
        }
        break;
      }
      case 8 : {
        ServiceConfig pce = (ServiceConfig)vp;
        ProfileInfo info = new ProfileInfo();
        info.setFrom(pce.from);
        info.setBody(pce.body);
        info.setThread(pce.thread);
        // forward data extensions to the listeners
        boolean dataFound = false;
        Vector el = pce.extensions;
        if (el != null) {
          // This is set whenever the extensions vector exists, even if it is empty or holds no
          // kind-1 entry. So onAlert fires only when extensions is null.
          dataFound = true;
          Enumeration e = el.elements();
          while (e.hasMoreElements()) {
            Identifiable edata = (Identifiable)e.nextElement();
            if (edata.getKind() == 1) {
              TypedHolder adata = (TypedHolder)edata;
              LocationEvent config = new LocationEvent();
              config.setName(pce.from);
              config.setPayload(adata.payload);
              for (int i = 0; i < listeners.size(); ++i) {
                ContactCallback ccl = (ContactCallback)listeners.elementAt(i);
                ccl.onStatus(config);
              }
            }
          }
        }
        // fall back on the basic profile information
        if (!dataFound) {
          for (int i = 0; i < listeners.size(); ++i) {
            ContactCallback ccl = (ContactCallback)listeners.elementAt(i);
            ccl.onAlert(info);
          }
        }
        break;
      }
      case 9 : {
        // build presence settings and notify listeners
        PresenceEvent ent = (PresenceEvent)vp;
        Settings pinfo = new Settings();
        String name = ent.from;
        // Only status -1 carries show and description. Codes 3 to 7 map to kinds 1, 6, 3, 4 and 5,
        // with the name only. Any other code leaves kind and name unset, but listeners are still
        // notified.
        switch (ent.statusCode) {
          case -1 :
            pinfo.setKind(2);
            pinfo.setName(name);
            pinfo.setShow(ent.show);
            pinfo.setDescription(ent.statusText);
            break;
          case 3 :
            pinfo.setKind(1);
            pinfo.setName(name);
            break;
          case 4 :
            pinfo.setKind(6);
            pinfo.setName(name);
            break;
          case 5 :
            pinfo.setKind(3);
            pinfo.setName(name);
            break;
          case 6 :
            pinfo.setKind(4);
            pinfo.setName(name);
            break;
          case 7 :
            pinfo.setKind(5);
            pinfo.setName(name);
            break;
          default :
            break;
        }
        // add group information
        if (ent.photoUpdate != null) {
          if (ent.photoUpdate.enabled) {
            pinfo.setLabel(ent.photoUpdate.value);
            pinfo.setEnabled(true);
          }
          else {
            pinfo.setLabel(null);
            pinfo.setEnabled(false);
          }
        }
        else {
          pinfo.setLabel(null);
          pinfo.setEnabled(false);
        }
        // notify listeners about contact
        for (int i = 0; i < listeners.size(); ++i) {
          ContactCallback ccl = (ContactCallback)listeners.elementAt(i);
          ccl.onContactChanged(pinfo);
        }
        // store contact reply if requested
        MessageCache store = MessageCache.getInstance();
        String rname = ent.id;
        if (rname != null) {
          RequestWaiter waiter = store.takeEntry(rname);
          if (waiter != null) {
            waiter.setResult(ent);
            synchronized (waiter) {
              waiter.notifyAll();
            }
          }
        }
        ConnectionParams conf = connection.getConfig();
        String auth = conf.getJid().getJid(true);
        auth.equals(name);
        break;
      }
      case 11:
      case 12:
      case 13:
      case 14:
      case 34:
        // Packets of these codes that are not NamedOwnedItem fall through to the break and are
        // ignored.
        if (vp instanceof NamedOwnedItem) {
          NamedOwnedItem iqs = (NamedOwnedItem)vp;
          // answer info queries automatically
          if ("get".equals(iqs.getType()) && iqs.getValue() == 14) {
            handleQuery(iqs);
            return;
          }
          String key = iqs.getId();
          MessageCache cache = MessageCache.getInstance();
          RequestWaiter mw = cache.takeEntry(key);
          // A Callback handler gets onOpen, one onPacket per item, then onClose. When the packet
          // is not a DirectoryResult, items is null and only onOpen and onClose are sent.
          if (mw != null && mw.getHandler() instanceof Callback) {
            // search results go to the listener that asked for them
            Callback found = (Callback)mw.getHandler();
            found.onOpen();
            Vector items = iqs instanceof DirectoryResult ? ((DirectoryResult)iqs).items : null;
            for (int i = 0; items != null && i < items.size(); ++i) {
              found.onPacket((Profile)items.elementAt(i));
            }
            found.onClose();
            return;
          }
          if (mw != null) {
            mw.setResult(iqs);
            synchronized (mw) {
              mw.notifyAll();
            }
            return;
          }
        }
        break;
      case 15 : {
        // answer set requests with a reply
        NamedOwnedItem request = (RosterList)vp;
        String id = request.getId();
        String action = request.getType();
        String from = request.getFrom();
        String to = request.getTo();
        // Only "set" is answered. The reply keeps the request id and swaps from and to, and a send
        // failure is ignored.
        if ("set".equals(action)) {
          IqResult reply = new IqResult();
          IqStanza cb = reply;
          reply.name = id;
          cb.setFrom(to);
          cb.setTo(from);
          try {
            connection.sendPacket(cb);
          } catch (StreamException se) {}
        }
        break;
      }
      case 24 : {
        NamedOwnedItem presenceFilter = (AccessPolicy)vp;
        String id = presenceFilter.getId();
        String action = presenceFilter.getType();
        String contact = presenceFilter.getFrom();
        // Only "get" is answered, and a send failure is ignored.
        if ("get".equals(action)) {
          // create query packet
          try {
            connection.sendPacket(QueryFactory.createQuery(id, contact));
          } catch (StreamException se) {}
        }
        break;
      }
      default :
        break;
    }
  }
  
  /**
   * Answers incoming info queries
   */
  private void handleQuery(ValueProvider2 vp) {
    // Called only for "get" packets with code 14, which are cast to GroupList here.
    GroupList iq = (GroupList)vp;
    String stanzaId = iq.getId();
    RequestContext ds = CapsInfo.buildStanza(stanzaId, iq.name, iq.getFrom());
    try {
      connection.sendPacket(ds);
    } catch (StreamException se) {}
  }
  
  // state change handler
  public final void onStateChanged(boolean active, boolean closed) {
    // Acts only while the connection still reports connected. Cleanup runs before the listeners
    // hear about the change.
    if (connection != null) {
      if (connection.isConnected()) {
        // close the session; the stream is gone, so no footer (writing one recursed here)
        cleanup();
        // notify all listeners
        for (int i = 0; i < listeners.size(); ++i) {
          ContactCallback ccl = (ContactCallback)listeners.elementAt(i);
          ccl.onStateChanged(active, closed);
        }
      }
    }
  }
  
  /**
   * Adds a listener callback
   * @param cl ContactCallback to add
   */
  public final void addListener(ContactCallback cl) {
    listeners.addElement(cl);
  }
  
  /**
   * Creates the index of services and search fields for this session handler if none exists yet.
   */
  public final void initSearchIndex() {
    // Must be called before getSearchFields, search or hasSearchFields, because they dereference
    // searchIndex without a null check.
    if (searchIndex == null) 
      searchIndex = new ItemIndex();
  }
  
  /**
   * Fetches the identities of all pending service items and indexes the items by them
   * @exception StreamException if a communication problem occurred
   */
  private void mapServiceIdentities() throws StreamException {
    // The domain is queried first. A missing answer aborts with StreamException before any item is
    // looked at.
    ConnectionParams config = connection.getConfig();
    String jid = config.getDomain();
    // fetch uplinks for user
    VectorPair ies = discoverInfo(jid);
    if (ies == null) {
      throw new StreamException();
    }
    Vector rv = searchIndex.pending;
    // the server listed no items
    if (rv == null) {
      return;
    }
    for (Enumeration e2 = rv.elements(); e2.hasMoreElements(); ) {
      NameHolder item = (NameHolder)e2.nextElement();
      String itemJid = item.name;
      ies = discoverInfo(itemJid);
      // An item with no answer or no identities is skipped, so it ends up under no key.
      if (ies == null) {
        // skip service item
        continue;
      }
      Vector identities = ies.primaryList;
      if (identities == null) {
        continue;
      }
      // An item with several identities is added under each of them. Calling this twice would
      // append every item again.
      for (Enumeration oit = identities.elements(); oit.hasMoreElements(); ) {
        // find existing key or create new
        ServiceIdentity identity = (ServiceIdentity)oit.nextElement();
        Vector items = (Vector)searchIndex.indexByKey.get(identity);
        if (items == null) {
          items = new Vector();
        }
        items.addElement(item);
        searchIndex.indexByKey.put(identity, items);
      }
    }
  }
  
  /**
   * Retrieves the features and identities of an entity
   * @param jid JID of the entity
   * @return the lists found or null if no usable response was received
   * @exception StreamException if a communication problem occured
   */
  private VectorPair discoverInfo(String jid) 
  throws StreamException {
    // Stays null unless the reply has code 14. On such a reply, each list stays null when the
    // reply lacks it. For example, two identities and no features give a primaryList of 2 and a
    // null secondaryList.
    VectorPair ies = null;
    EventBus h = EventBus.getInstance();
    h.addListener(this);
    ValueProvider2 rep = connection.sendRequest(ElementFactory.createDiscoInfoIq(jid));
    if ((rep != null) && (rep.getValue() == 14)) {
      GroupList iesr = (GroupList)rep;
      ies = new VectorPair();
      Vector iefields = iesr.members;
      if (iefields != null) {
        for (Enumeration e = iefields.elements(); e.hasMoreElements(); ) {
          TextHolder df = (TextHolder)e.nextElement();
          String var = df.value;
          if (ies.secondaryList == null) {
            ies.secondaryList = new Vector();
          }
          ies.secondaryList.addElement(var);
        }
      }
      Vector iefields2 = iesr.entries;
      if (iefields2 != null) {
        for (Enumeration e = iefields2.elements(); e.hasMoreElements(); ) {
          DiscoIdentity df = (DiscoIdentity)e.nextElement();
          ServiceIdentity dri = new ServiceIdentity();
          dri.setCategory(df.category);
          dri.setType(df.type);
          dri.setName(df.name);
          if (ies.primaryList == null) {
            ies.primaryList = new Vector();
          }
          ies.primaryList.addElement(dri);
        }
      }
    }
    return ies;
  }
  
  /**
   * Requests the roster and passes its items to a handler
   * @param handler Stanza receiving the roster items
   */
  public final void requestRoster(Stanza handler) 
  throws StreamException {
    EventBus cbh = EventBus.getInstance();
    cbh.addListener(this);
    connection.sendWithCallback(PacketFactory.newRosterGet(), handler);
  }
  
  /**
   * Adds a contact to the roster and asks for the contact's presence. 
   * @param jid JID of the contact to add
   * @param name name of the contact (not sent)
   * @param group group of the contact (not sent)
   * @exception StreamException if a network problem occurred when adding the contact
   */
  public final void addContact(String jid, String name, String group) 
  throws StreamException {
    EventBus h = EventBus.getInstance();
    h.addListener(this);
    // The roster set waits for its reply before the subscription goes out. Its result is not
    // checked, so the subscribe is sent even after an error reply.
    connection.sendRequest(PacketFactory.newRosterSet(jid, null, null));
    connection.sendPacket(PacketFactory.newSubscribe(jid));
  }
  
  /**
   * Accepts a contact's subscription request and asks for the contact's presence in return.
   */
  public final void authorizeContact(String jid)
  throws StreamException {
    // The grant goes first, then the request for the contact's presence in return.
    connection.sendPacket(PacketFactory.newSubscribed(jid));
    connection.sendPacket(PacketFactory.newSubscribe(jid));
  }
  
  /**
   * Refuses a contact's subscription request, or cancels one granted before.
   * @param jid JID of the contact
   * @exception StreamException if a communication problem occurred
   */
  public final void refuseContact(String jid)
  throws StreamException {
    connection.sendPacket(PacketFactory.newUnsubscribed(jid));
  }
  
  /**
   * Removes a contact from the roster.
   * @param jid JID of the contact to remove
   * @exception StreamException if an error occurred
   */
  public final void removeContact(String jid)
  throws StreamException {
    EventBus h = EventBus.getInstance();
    h.addListener(this);
    connection.sendRequest(PacketFactory.newRosterRemove(jid));
  }
  
  /**
   * Sends a message to a session
   * @param session recipient to send message to
   * @param gate optional resource of the recipient, otherwise null
   * @param thread optional thread to map message to, otherwise null
   * @param message message body to send
   */
  public final void sendMessage(String session, String gate, String thread, String message)
  throws StreamException {
    MessageStanza ppci = new MessageStanza();
    // A resource is appended after a slash: session "a@b" with gate "c" gives "a@b/c".
    if (gate == null) {
      ppci.to = session;
    }
    else {
      ppci.to = (session + "/" + gate);
    }
    ppci.body = message;
    // The message type is set to 1 only when a thread is given; otherwise it keeps its default.
    if (thread != null) {
      ppci.thread = thread;
      ppci.type = 1;
    }
    // send message to receiver
    EventBus cbh = EventBus.getInstance();
    cbh.addListener(this);
    connection.writePacket(ppci, false);
  }
  
  /**
   * Sends a presence update for the session
   * @param type the type of the presence message
   * @param show the show status of the presence message
   * @param status an optional status to use
   * @exception StreamException if sending fails
   */
  public final void setPresence(int type, String show, String status)
  throws StreamException {
    EventBus h = EventBus.getInstance();
    h.addListener(this);
    // send the initial presence requests once
    if (!initialized) {
      connection.sendRequest(PresenceFactory.createInvisible());
      connection.sendRequest(PresenceFactory.createVisible());
      initialized = true;
    }
    
    // map the type to the presence code
    int pe_type = -1;
    if (type == 8) {
      pe_type = 0;
    }
    else
    if (type == 9) {
      pe_type = 2;
    }
    else
    if (type == 6) {
      pe_type = 1;
    }
    else
    if (type == 5) {
      pe_type = 3;
    }
    else
    if (type == 4) {
      pe_type = 5;
    }
    
    // construct presence to send
    ConnectionParams config = connection.getConfig();
    String name = config.getJid().getJid(false);
    Encrypted tls = config.getLocationSupport();
    // For code 5, the coded presence goes out first, then the invisible request, then a plain
    // presence. Every other code makes the visible request first and waits on the coded presence.
    if (pe_type == 5) {
      connection.sendPacket(PresencePacketFactory.createWithCode(pe_type, show, tls, status));
      connection.sendRequest(PresenceFactory.createInvisibleWith(name, name));
      connection.sendPacket(PresencePacketFactory.create(tls));
    }
    else {
      connection.sendRequest(PresenceFactory.createVisibleWith(name, name));
      connection.sendRequest(PresencePacketFactory.createWithCode(pe_type, show, tls, status));
    }
  }

  /**
   * Disconnects the XmppConnection - this method may be called to cleanup on error
   */
  public final void disconnect() {
      if (connection != null) {
        if (connection.isConnected()) {
          // send footer to close session normally
          StreamFooter sb = new StreamFooter();
          // Errors writing the footer are ignored so that cleanup always runs.
          try {
            connection.writePacket(sb, true);
          } catch (Exception e) {}
          synchronized (this) {
            try {
              // Waits up to 500 ms before tearing down, giving the footer time to be handled.
              wait(500);
            } catch (InterruptedException ie) {}
          }
        }
      }
      cleanup();
  }

  /**
   * Stops the pinger, closes the connection and removes this handler from the event bus
   */
  private void cleanup() {
    if (pinger != null) {
      // The flag is set before the wake-up so the pinger sees it when it wakes. This method can
      // run more than once, since each step checks state or is repeatable.
      pinger.stopped = true;
      synchronized (pinger) {
        pinger.notifyAll();
      }
    }
    if (connection != null) {
      if (connection.isConnected()) {
        connection.disconnect();
      }
    }
    EventBus h = EventBus.getInstance();
    h.removeListener(this);
  }

  /**
   * Sends a vCard query to the specified JID and registers a VCard listener as
   * callback.
   * @param jid the String representing the JabberId to send query to
   * @param cl StreamChannel to listen to data
   * @throws StreamException 
   */
  public final void requestVCard(String jid, StreamChannel cl)
  throws StreamException {
    EventBus h = EventBus.getInstance();
    h.addListener(this);
    connection.sendWithCallback(IqFactory.createVCard(jid), cl);
  }

  /**
   * Stores and submits profile details
   * @param vcard VCard profile to store on server
   * @throws StreamException if storing the profile fails
   */
  public final void storeDetails(VCard vcard) 
  throws StreamException {
    EventBus h = EventBus.getInstance();
    h.addListener(this);
    ValueProvider2 result = 
    connection.sendRequest(IqFactory.wrapVCard(vcard));
    // A missing reply fails the call. A reply with code 3, or a ProtocolKind of type "error",
    // fails it too.
    if (result == null) {
      throw new StreamException("No response");
    }
    boolean error;
    // handle result for errors or data packets
    if (result != null) {
      if (result.getValue() == 3) {
        error = true;
      }
      else
      if (result instanceof ProtocolKind) {
        error = MiscUtil.objectsEqual(((ProtocolKind)result).getType(), "error");
      }
      else {
        error = false;
      }
    }
    else {
      error = false;
    }
    if (error) {
      throw new StreamException("Failed to store details");
    }
  }
  
  /**
   * Sends the given search fields to the user directory
   * @param items SearchField array to send
   * @param conl Callback receiving the response
   * @throws StreamException if sending fails
   */
  public final void search(SearchField[] items, Callback conl)
  throws StreamException {
    // The user directory is found through the identity index, which only getSearchFields fills.
    // Before that, or without such a service, nothing is sent and no error is raised.
    NameHolder si = searchIndex.findFirst(ServiceIdentity.DIRECTORY_USER);
    if (si != null) {
      String di = si.name;
      EventBus h = EventBus.getInstance();
      h.addListener(this);
      connection.sendWithCallback(MessageFactory.createRequestWithItems(di, items), conl);          
    }
  }

  /**
   * Fetches the search fields from the server
   * @return SearchField[] array of fields
   * @throws StreamException if fetching the fields failed
   */
  public final SearchField[] getSearchFields()
  throws StreamException {
    String parts;
    NameHolder si;
    // make a discovery request to the server to discover the connection parts
    if (!this.servicesDiscovered) {
      ConnectionParams config = connection.getConfig();
      parts = config.getDomain();
      EventBus h = EventBus.getInstance();
      h.addListener(this);
      ValueProvider2 rep = connection.sendRequest(ElementFactory.createDiscoItemsIq(parts));
      // create discovery list and proceed
      if ((rep != null) && (rep.getValue() == 13)) {
        ItemListPacket iip = (ItemListPacket)rep;
        // A code-13 reply is assumed to carry a non-null items vector.
        Vector it = iip.items;
        for (Enumeration e = it.elements(); e.hasMoreElements(); ) {
          ErrorInfo di = (ErrorInfo)e.nextElement();
          si = new NameHolder();
          si.name = di.condition;
          if (searchIndex.pending == null) {
            searchIndex.pending = new Vector();
          }
          searchIndex.pending.addElement(si);
        }        
      }
      // map service items against their identities
      mapServiceIdentities();
    }
    this.servicesDiscovered = true;
    // fetch remote directory by directory id
    if (!this.searchFieldsLoaded 
        && (si = searchIndex.findFirst(ServiceIdentity.DIRECTORY_USER)) != null) {
      String di = si.name;
      EventBus h = EventBus.getInstance();
      h.addListener(this);
      ValueProvider2 remoteDir = connection.sendRequest(MessageFactory.createRequest(di));
      // accomodate directory items
      if ((remoteDir != null) && (remoteDir.getValue() == 12)) {
        DirectoryResult rd = (DirectoryResult)remoteDir;
        // accomodate basic items
        if (rd.firstName != null) {
          SearchField cfd = new SearchField();
          cfd.type = 10;
          cfd.variable = "first";
          searchIndex.addItem(cfd);
        }
        if (rd.lastName != null) {
          SearchField cfd = new SearchField();
          cfd.type = 10;
          cfd.variable = "last";
          searchIndex.addItem(cfd);
        }
        if (rd.nickname != null) {
          SearchField cfd = new SearchField();
          cfd.type = 10;
          cfd.variable = "nick";
          searchIndex.addItem(cfd);
        }
        if (rd.email != null) {
          SearchField cfd = new SearchField();
          cfd.type = 10;
          cfd.variable = "email";
          searchIndex.addItem(cfd);
        }
        if (rd.any != null) {
          SearchField cfd = new SearchField();
          cfd.type = 10;
          cfd.variable = "_any";
          searchIndex.addItem(cfd);
        }
        // accomodate data form fields
        DataForm df = rd.form;
        if (df != null) {
          Vector af = df.fields;
          for (Enumeration e = af.elements(); e.hasMoreElements(); ) {
            ResultData sdi = (ResultData)e.nextElement();
            SearchField cfd = new SearchField();
            cfd.type = 10;
            cfd.label = sdi.title;
            cfd.variable = sdi.label;
            cfd.required = sdi.active;
            cfd.dataFormsField = true;
            // Sizes 1 to 10 become the field type, and any other size keeps the default 10.
            switch (sdi.size) {
              case 1 :
                cfd.type = 1;
                break;
              case 2 :
                cfd.type = 2;
                break;
              case 3 :
                cfd.type = 3;
                break;
              case 4 :
                cfd.type = 4;
                break;
              case 5 :
                cfd.type = 5;
                break;
              case 6 :
                cfd.type = 6;
                break;
              case 7 :
                cfd.type = 7;
                break;
              case 8 :
                cfd.type = 8;
                break;
              case 9 :
                cfd.type = 9;
                break;
              case 10 :
                cfd.type = 10;
                break;
              default :
                break;
            }
            searchIndex.addItem(cfd);
          }
        }
      }
    }
    // add the user field as only item if no other are provided
    if (searchIndex.items == null || searchIndex.items.size() == 0) {
      SearchField cfd = 
      new SearchField(true, "user", "User", 10, false, null);
      searchIndex.addItem(cfd);
    }
    this.searchFieldsLoaded = true;
    // return field array
    SearchField[] rt = new SearchField[searchIndex.items.size()];
    searchIndex.items.copyInto(rt);
    return rt;
  }
  
  /**
   * Indicates whether the search fields are loaded
   */
  public final boolean hasSearchFields() {
    // This is true once any field has been added, which in practice is after getSearchFields.
    return (searchIndex.items != null);
  }
  
  /**
   * Sends a location to a contact in a message
   * 
   * @param jid JID of the contact
   * @param location the location to send
   * @param text body of the message
   * @throws StreamException 
   */
  public final void sendLocation(String jid, GeoLocation location, String text)
  throws StreamException {
    MessageStanza mm = 
    LocationMessageFactory.create(
      jid, location, text
    );
    // write command to stream
    EventBus h = EventBus.getInstance(); 
    h.addListener(this);
    connection.sendPacket(mm);
  }

}
