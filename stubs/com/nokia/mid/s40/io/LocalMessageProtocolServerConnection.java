// Stand-in for the Series 40 local message protocol API (com.nokia.mid.s40.io): the server end
// of a name ("localmsg://:name"), which accepts one LocalMessageProtocolConnection per client.
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolServerConnection extends Connection {
    LocalMessageProtocolConnection acceptAndOpen() throws IOException;
}
