// Stand-in for the Series 40 local message protocol API (com.nokia.mid.s40.io): a connection
// between a client and a server MIDlet (or phone service). Opened through
// stub.nokia.mid.s40.io.Connector; the messages travel over loopback TCP.
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection {
    LocalMessageProtocolMessage newMessage(String text);

    void receive(LocalMessageProtocolMessage message) throws IOException;

    void send(byte[] data, int offset, int length) throws IOException;
}
