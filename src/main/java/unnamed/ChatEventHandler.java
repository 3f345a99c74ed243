/*
 * Handles request events that arrive on a local message connection and sends a reply for most of
 * them. It also pushes notification events the other way. processMessage decodes an event list
 * holding a name and a trans_id, then dispatches on the name without regard to case. Each branch
 * calls into the YukonServer or its ServerToServerLink and echoes the name and trans_id back,
 * together with a status taken from any StatusException. Replies and notifications are both built
 * with StructWriter as an "event" list and passed to the inherited send. Several events return
 * without replying, and a name that matches no branch still gets a reply holding only name and
 * trans_id.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

public final class ChatEventHandler extends ConnectionHandler {

    /**
     * The same object is also passed to super; keeping it here lets every branch reach the link
     * through server.server.
     */
    private final YukonServer server;

    public ChatEventHandler(LocalMessageProtocolConnection conn, YukonServer server) {
        super(conn, server);
        this.server = server;
    }

    /**
     * Runs the base close first and then wakes the server link, which is the same wake-up the
     * UIClosed event performs.
     */
    public final synchronized void close() {
        super.close();
        server.server.wakeUp();
    }

    /**
     * Every reply starts with the request's name and trans_id so the caller can match it to its
     * request. In each status branch the status is 0 on success, or the status carried by the
     * StatusException thrown by the link or the server.
     */
    protected final void processMessage(byte[] message) {
        BinaryReader reader = new BinaryReader(message, 0, message.length);
        // Opens the outer event element, so that name and trans_id are read before any
        // event-specific element.
        reader.readElementOfType("event", 14);
        String eventName = reader.readElementNamed("name").getUri();
        long transId = reader.readElementNamed("trans_id").readInt();
        StructWriter response = new StructWriter();
        response.beginList("event");
        response.writeTypedString("name", eventName);
        response.writeULong("trans_id", transId);

        // UIClosed only wakes the link, and it always reports status 0.
        if ("UIClosed".equalsIgnoreCase(eventName)) {
            server.server.wakeUp();
            response.writeUInt("status", 0);
        } else if ("DeleteAccout".equalsIgnoreCase(eventName)) {
            int status = 0;
            try {
                ServerToServerLink link = server.server;
                link.deleteAccount();
            } catch (StatusException e) {
                status = e.status;
            }

            response.writeUInt("status", status);
        } else if ("GetCurrentAccount".equalsIgnoreCase(eventName)) {
            int status = 0;
            AccountSettings account = null;

            // Only a RuntimeException from the store becomes status 1; a null account returned
            // without an exception still reports 0.
            try {
                account = AccountStore.getInstance().getAccount();
            } catch (RuntimeException e) {
                status = 1;
            }

            response.writeUInt("status", status);
            // With no account, the reply carries only a uid of 0 where the account fields would
            // go, so a uid field is always present.
            if (account != null) {
                account.saveTo(response);
            } else {
                response.writeULong("uid", 0L);
            }
        } else if ("UpdateAccount".equalsIgnoreCase(eventName)) {
            // The account record is parsed first and the updateToRemote flag after it; the flag is
            // passed unchanged to server.apply.
            AccountSettings account = AccountSettings.fromRecord(reader);
            boolean updateToRemote = reader.readElementNamed("updateToRemote").readElement();
            int status = 0;

            try {
                server.apply(account, updateToRemote);
            } catch (StatusException e) {
                status = e.status;
            }

            response.writeUInt("status", status);
        } else {
            String name;
            String text;
            String password;
            // userName and password are read only when their has- flags are set, and an absent one
            // reaches connect as null. For example, hasUserName true with hasPassword false
            // connects with the name and a null password.
            if ("Connect".equalsIgnoreCase(eventName)) {
                boolean hasUserName = reader.readElementNamed("hasUserName").readElement();
                boolean hasPassword = reader.readElementNamed("hasPassword").readElement();
                text = null;
                password = null;
                if (hasUserName) {
                    text = reader.readElementNamed("userName").readString();
                }

                if (hasPassword) {
                    password = reader.readElementNamed("password").readString();
                }

                int status = 0;

                try {
                    ServerToServerLink link = server.server;
                    link.connect(null, text, password, false);
                } catch (StatusException e) {
                    status = e.status;
                }

                response.writeUInt("status", status);
            } else if ("Disconnect".equalsIgnoreCase(eventName)) {
                int status = 0;

                try {
                    ServerToServerLink link = server.server;
                    link.closeSession();
                } catch (StatusException e) {
                    status = e.status;
                }

                response.writeUInt("status", status);
            } else if ("AddContact".equalsIgnoreCase(eventName)) {
                text = reader.readElementNamed("name").readString();
                boolean added = false;
                int status = 0;

                try {
                    ServerToServerLink link = server.server;
                    added = link.addContact(text, false);
                } catch (StatusException e) {
                    status = e.status;
                }

                response.writeUInt("status", status);
                // added stays false when addContact throws, so a failed add reports a nonzero
                // status together with added false.
                response.writeBool("added", added);
            } else if ("DeleteContact".equalsIgnoreCase(eventName)) {
                long uid = reader.readElementNamed("uid").readInt();
                int status = 0;

                try {
                    ServerToServerLink link = server.server;
                    link.deleteContact(uid);
                } catch (StatusException e) {
                    status = e.status;
                }

                response.writeUInt("status", status);
            } else if ("SendMessage".equalsIgnoreCase(eventName)) {
                long uid = reader.readElementNamed("uid").readInt();
                text = reader.readElementNamed("message").readString();
                int status = 0;

                try {
                    ServerToServerLink link = server.server;
                    link.sendMessage(uid, text);
                } catch (StatusException e) {
                    status = e.status;
                }

                response.writeUInt("status", status);
            } else if ("Exit".equalsIgnoreCase(eventName)) {
                ServerToServerLink link = server.server;
                link.destroy(true);
                return;
            } else if ("LockChatHistory".equalsIgnoreCase(eventName)) {
                name = reader.readElementNamed("chatId").readString();
                ServerToServerLink link = server.server;
                link.loadHistory(name);
                return;
            } else if ("UnlockChatHistory".equalsIgnoreCase(eventName)) {
                name = reader.readElementNamed("chatId").readString();
                ServerToServerLink link = server.server;
                link.markRead(name);
                return;
            } else if ("AuthorizeContact".equalsIgnoreCase(eventName)) {
                // Both elements are read with explicit element types as well as names.
                name = reader.readElementOfType("contact_id", 11).readString();
                boolean authorize = reader.readElementOfType("authorize", 0).readElement();
                int status = 0;

                try {
                    ServerToServerLink link = server.server;
                    link.authorizeContact(name, authorize);
                } catch (StatusException e) {
                    status = e.status;
                }

                response.writeUInt("status", status);
            } else {
                int status;
                String[] results;
                // A failed call or a null list still yields count 0 and an empty contacts struct,
                // so the reply has the same shape either way.
                if ("GetPendingAuth".equalsIgnoreCase(eventName)) {
                    status = 0;
                    results = null;

                    try {
                        ServerToServerLink link = server.server;
                        results = link.getPendingList();
                    } catch (StatusException e) {
                        status = e.status;
                    }

                    response.writeUInt("status", status);
                    if (results != null) {
                        response.writeUInt("count", results.length);
                        response.beginNamedStruct("contacts");

                        // status is reused as the loop index only after its value has already been
                        // written to the reply.
                        for (status = 0; status < results.length; ++status) {
                            response.writeUtf16String("contactId", results[status]);
                        }

                        response.endNamedStruct();
                    } else {
                        response.writeUInt("count", 0);
                        response.beginNamedStruct("contacts");
                        response.endNamedStruct();
                    }
                } else {
                    Profile[] profiles;
                    if ("SearchContacts".equalsIgnoreCase(eventName)) {
                        // count sets the array size, and the two "fields" reads bracket exactly
                        // that many SearchField records, each parsed in turn by SearchField.parse.
                        SearchField[] fields = new SearchField[reader.readElementNamed("count").readInt()];
                        reader.readElementOfType("fields", 15);

                        for (status = 0; status < fields.length; ++status) {
                            fields[status] = SearchField.parse(reader);
                        }

                        reader.readElementOfType("fields", -2);
                        profiles = null;
                        status = 0;

                        try {
                            ServerToServerLink link = server.server;
                            profiles = link.search(fields);
                        } catch (StatusException e) {
                            status = e.status;
                        }

                        response.writeUInt("status", status);
                        // As with pending auth, a null result is sent as count 0 with an empty
                        // contacts struct.
                        if (profiles != null) {
                            response.writeUInt("count", profiles.length);
                            response.beginNamedStruct("contacts");

                            for (status = 0; status < profiles.length; ++status) {
                                profiles[status].toRecord(response);
                            }

                            response.endNamedStruct();
                        } else {
                            response.writeUInt("count", 0);
                            response.beginNamedStruct("contacts");
                            response.endNamedStruct();
                        }
                    } else if ("GetContactDetails".equalsIgnoreCase(eventName)) {
                        name = reader.readElementNamed("contact_id").readString();
                        status = 0;
                        Profile profile = null;

                        // Exceptions are dropped here, and status depends only on whether a
                        // profile came back. A thrown StatusException and a null result both give
                        // status 1 and no profile fields.
                        try {
                            ServerToServerLink link = server.server;
                            profile = link.getContactInfo(name, true);
                        } catch (StatusException ignored) {
                        }

                        if (profile == null) {
                            status = 1;
                        }

                        response.writeUInt("status", status);
                        if (profile != null) {
                            profile.toRecord(response);
                        }
                    } else if ("GetSearchFields".equalsIgnoreCase(eventName)) {
                        status = 0;
                        SearchField[] fields = null;

                        try {
                            ServerToServerLink link = server.server;
                            fields = link.getSearchFields();
                        } catch (StatusException e) {
                            status = e.status;
                        }

                        response.writeUInt("status", status);
                        if (fields != null) {
                            response.writeUInt("count", fields.length);
                            response.beginNamedStruct("fields");

                            for (status = 0; status < fields.length; ++status) {
                                fields[status].writeTo(response);
                            }

                            response.endNamedStruct();
                        } else {
                            response.writeUInt("count", 0);
                            response.beginNamedStruct("fields");
                            response.endNamedStruct();
                        }
                    } else if ("SetBroadcastInt".equalsIgnoreCase(eventName)) {
                        // The interval is held in status, and any value below 1 disables tracking.
                        // For example, 0 stops tracking and clears the location, while 30 is
                        // passed to startTracking. err, not status, carries the reply status.
                        status = reader.readElementNamed("interval").readInt();
                        boolean disable = status < 1;
                        int err = 0;

                        try {
                            AccountSettings account = YukonServer.getCurrentAccount();
                            // The interval is first stored as the account's idle seconds and
                            // applied without the remote flag; the cast keeps only the low 16
                            // bits.
                            account.setIdleSeconds((short) status);
                            server.apply(account, false);
                            LocationTracker tracker = LocationTracker.getInstance();
                            // A missing tracker is reported as status 1 through the
                            // StatusException path, after the interval has already been applied.
                            if (tracker == null) {
                                throw new StatusException(1);
                            }

                            // Disabling clears the stored location, applies the account again with
                            // the remote flag set, then notifies using the account's uid and
                            // auto-login flag.
                            if (disable) {
                                tracker.stopTracking();
                                account.setLocation(null);
                                server.apply(account, true);
                                server.notifyNewMessage(account.getUid(), account.isAutoLogin());
                            } else {
                                tracker.startTracking(status, false);
                                // Accuracy follows the link status: status 2 selects high accuracy
                                // and every other value selects low.
                                if (server.server.getStatus() == 2) {
                                    tracker.useHighAccuracy();
                                } else {
                                    tracker.useLowAccuracy();
                                }
                            }

                            // Runs after either branch, so the tracker is refreshed whether
                            // tracking was started or stopped.
                            tracker.refresh();
                        } catch (StatusException e) {
                            err = e.status;
                        } catch (Exception e) {
                            err = 1;
                        }

                        response.writeUInt("status", err);
                    } else if ("UpdateAccountDetails".equalsIgnoreCase(eventName)) {
                        Profile account = Profile.fromRecord(reader);
                        // avatar_path is converted with IoUtils.toFileUrl before it is passed on,
                        // and clear_avatar is read after it.
                        String avatarPath = IoUtils.toFileUrl(reader.readElementNamed("avatar_path").readString());
                        boolean clearAvatar = reader.readElementNamed("clear_avatar").readElement();
                        status = 0;

                        try {
                            ServerToServerLink link = server.server;
                            link.updateAccountDetails(account, avatarPath, clearAvatar);
                        } catch (StatusException e) {
                            status = e.status;
                        }

                        response.writeUInt("status", status);
                    } else if ("GetImConnStatus".equalsIgnoreCase(eventName)) {
                        // The reply holds conn_status only, narrowed to short, and has no status
                        // field.
                        response.writeShort("conn_status", (short) server.server.getStatus());
                    } else if ("SendLocation".equalsIgnoreCase(eventName)) {
                        long uid = reader.readElementNamed("uid").readInt();
                        int error = 0;

                        try {
                            ServerToServerLink link = server.server;
                            link.sendLocation(uid);
                        } catch (StatusException e) {
                            error = e.status;
                        }

                        response.writeUInt("status", error);
                    } else if ("HasSearchFields".equalsIgnoreCase(eventName)) {
                        // No exception is caught here, so status is always 0 when the call
                        // returns.
                        boolean hasFields = server.server.hasSearchFields();
                        response.writeUInt("status", 0);
                        response.writeBool("has_fields", hasFields);
                    } else if ("CancelConnect".equalsIgnoreCase(eventName)) {
                        status = 0;

                        try {
                            ServerToServerLink link = server.server;
                            link.cancelConnect();
                        } catch (StatusException e) {
                            status = e.status;
                        }

                        response.writeUInt("status", status);
                    } else if ("LocationsChanged".equalsIgnoreCase(eventName)) {
                        // Refreshes the tracker only if one exists, then returns without a reply.
                        LocationTracker tracker = LocationTracker.getInstance();
                        if (tracker != null) {
                            tracker.refresh();
                        }
                        return;
                    }
                }
            }
        }

        // Reached by every branch that did not return, including unmatched names, whose reply
        // carries only name and trans_id.
        response.endList();
        byte[] responseBytes = response.toByteArray();
        send(responseBytes, 0, responseBytes.length);
    }

    /**
     * Notifications use the same event-list framing as replies but carry no trans_id. This one and
     * the next two let any exception reach the caller.
     */
    public final void notifyContactsModified(long operation, long uid) {
        StructWriter notification = new StructWriter();
        notification.beginList("event");
        notification.writeTypedString("name", "NotifyContactsModified");
        notification.writeULong("operation", operation);
        notification.writeULong("uid", uid);
        notification.endList();
        byte[] notificationBytes = notification.toByteArray();
        send(notificationBytes, 0, notificationBytes.length);
    }

    /**
     * The uid is sent together with a bool field named presence.
     */
    public final void notifyNewMessage(long uid, boolean isPresence) {
        StructWriter notification = new StructWriter();
        notification.beginList("event");
        notification.writeTypedString("name", "NotifyNewMessage");
        notification.writeULong("uid", uid);
        notification.writeBool("presence", isPresence);
        notification.endList();
        byte[] notificationBytes = notification.toByteArray();
        send(notificationBytes, 0, notificationBytes.length);
    }

    public final void notifyHistoryLock(String chatId) {
        StructWriter notification = new StructWriter();
        notification.beginList("event");
        notification.writeTypedString("name", "NotifyHistoryLock");
        notification.writeUtf16String("chatId", chatId);
        notification.endList();
        byte[] notificationBytes = notification.toByteArray();
        send(notificationBytes, 0, notificationBytes.length);
    }

    /**
     * From here on, each notifier catches any exception, so a failed build or send is dropped
     * without notice.
     */
    public final void notifyConnectionState(byte state) {
        try {
            StructWriter notification = new StructWriter();
            notification.beginList("event");
            notification.writeTypedString("name", "NotifyConnectionStateModified");
            // The state byte is widened to short for the status field.
            notification.writeShort("status", state);
            notification.endList();
            byte[] notificationBytes = notification.toByteArray();
            send(notificationBytes, 0, notificationBytes.length);
        } catch (Exception ignored) {
        }
    }

    public final void notifyAuthorizeRequest(String contactId) {
        try {
            StructWriter notification = new StructWriter();
            notification.beginList("event");
            notification.writeTypedString("name", "NotifyAuthorizeRequest");
            notification.writeUtf16String("contact_id", contactId);
            notification.endList();
            byte[] notificationBytes = notification.toByteArray();
            send(notificationBytes, 0, notificationBytes.length);
        } catch (Exception ignored) {
        }
    }

    public final void notifyContactAdded(String contactId) {
        try {
            StructWriter notification = new StructWriter();
            notification.beginList("event");
            notification.writeTypedString("name", "NotifyContactAdded");
            notification.writeUtf16String("contact_id", contactId);
            notification.endList();
            byte[] notificationBytes = notification.toByteArray();
            send(notificationBytes, 0, notificationBytes.length);
        } catch (Exception ignored) {
        }
    }

    public final void notifyAccountPresenceChanged(String presence, String location) {
        try {
            StructWriter notification = new StructWriter();
            notification.beginList("event");
            notification.writeTypedString("name", "NotifyAccountPresenceChanged");
            notification.writeUtf16String("presenceText", presence);
            notification.writeUtf16String("location", location);
            notification.endList();
            byte[] notificationBytes = notification.toByteArray();
            send(notificationBytes, 0, notificationBytes.length);
        } catch (Exception ignored) {
        }
    }

    /**
     * Declares IOException, yet any exception raised while building or sending is caught inside.
     */
    public final void notifyNetworkStatusChanged(String networkStatus) throws IOException {
        try {
            StructWriter notification = new StructWriter();
            notification.beginList("event");
            notification.writeTypedString("name", "NetworkStatusChanged");
            notification.writeUtf16String("newStatus", networkStatus);
            notification.endList();
            byte[] notificationBytes = notification.toByteArray();
            send(notificationBytes, 0, notificationBytes.length);
        } catch (Exception ignored) {
        }
    }
}
