/*
 * Wraps an Apache Commons Net TelnetClient connected to the switch console on port 23. It reports
 * "connected" and "disconnected" to an optional StatusPeer as a one-element Vector. connect must
 * come before send and receive, which use the client directly.
 */
package com.obroren.pm.respush.util;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Telnet connection to the switch console, port 23. receive() does not block: it returns what
 * has arrived, empty when nothing has.
 */
public class TelnetIO {
    private static final int TELNET_PORT = 23;

    private TelnetClient client = null;
    private StatusPeer peer = null;

    public void setPeer(StatusPeer peer) {
        this.peer = peer;
    }

    public void connect(String host) throws IOException {
        client = new TelnetClient();
        client.connect(host, TELNET_PORT);
        notifyPeer("connected");
    }

    public void disconnect() throws IOException {
        if (client != null) {
            // The field is cleared first, so a repeated call does nothing. The peer is notified
            // only when the disconnect does not throw.
            TelnetClient c = client;
            client = null;
            c.disconnect();
            notifyPeer("disconnected");
        }
    }

    public void send(byte[] bytes, int len) throws IOException {
        client.getOutputStream().write(bytes, 0, len);
        client.getOutputStream().flush();
    }

    public byte[] receive() throws IOException {
        InputStream in = client.getInputStream();
        // The array is sized to what available() reports at this moment and then filled
        // completely; when nothing has arrived it is empty and returned at once.
        byte[] buf = new byte[in.available()];
        int n = 0;
        while (n < buf.length) {
            n += in.read(buf, n, buf.length - n);
        }
        return buf;
    }

    private void notifyPeer(String status) {
        if (peer != null) {
            Vector v = new Vector();
            v.add(status);
            peer.notifyStatus(v);
        }
    }
}
