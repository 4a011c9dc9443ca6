package icecube.daq.domhub.common.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * Stand-in for the DOMHub library's SerialCom over a TCP socket, such as a terminal server port.
 * It can be handed over RMI: the socket opens only in connect().
 */
public class SocketSerialCom implements SerialCom, Serializable {
    private String host;
    private int port;
    private transient Socket socket;
    private transient InputStream in;

    public SocketSerialCom(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect(String context) throws IOException {
        socket = new Socket(host, port);
        in = socket.getInputStream();
    }

    public void disconnect() throws IOException {
        socket.close();
    }

    public void send(String data) throws IOException {
        socket.getOutputStream().write(data.getBytes("ISO-8859-1"));
        socket.getOutputStream().flush();
    }

    /**
     * Reads one byte at a time, so that what follows the terminator stays unread.
     */
    public String receive(String terminator) throws IOException {
        StringBuffer out = new StringBuffer();
        while (!out.toString().endsWith(terminator)) {
            int c = in.read();
            if (c < 0) throw new IOException("Connection to " + host + ":" + port + " closed");
            out.append((char)c);
        }
        return out.toString();
    }
}
