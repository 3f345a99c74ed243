// Stand-in for the Series 40 local message protocol API (com.nokia.mid.s40.io): one message,
// the buffer that LocalMessageProtocolConnection.receive fills.
package com.nokia.mid.s40.io;

public class LocalMessageProtocolMessage {
    private byte[] data;
    private int length;

    public LocalMessageProtocolMessage(byte[] data) {
        setData(data == null ? new byte[0] : data, data == null ? 0 : data.length);
    }

    public void setData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
