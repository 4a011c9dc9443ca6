/*
 * Serves one DOM on a loopback port: the accept thread gives each connection its own reader
 * thread, and only the newest socket's bytes reach receive(), under the object lock that power()
 * also takes. In configboot a carriage return echoes a prompt and 'r' moves to iceboot; iceboot
 * echoes each line, answers the domid query and enters STF on "stf"; an STF run passes only when
 * every numeric parameter lies in 0..4095.
 */
package sim;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Stand-in for a DOM mainboard (a device no machine here has): answers one TCP port of 127.0.0.1
 * with the serial protocol of shared/dom-protocol.md. Its run state (0 off, 1 configboot, 2
 * iceboot, 3 STF) lasts across connections; a new connection replaces the last one. The DOMID
 * comes from the port, so it is the same on every start.
 */
public class SimulatedDOM implements Runnable {
    private ServerSocket server;
    private Socket current;
    private String domid;
    private int state;
    private StringBuffer line = new StringBuffer();

    public SimulatedDOM(int port, int state) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        domid = String.format("%012x", 0x5f0000000000L + port);
        this.state = state;
        Thread t = new Thread(this, "DOM " + domid);
        t.setDaemon(true);
        t.start();
    }

    public String getDOMID() {
        return domid;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Power off drops the connection; power on boots into the given state.
     */
    public synchronized void power(int state) {
        this.state = state;
        line.setLength(0);
        if (state == 0 && current != null) {
            try {
                current.close();
            } catch (IOException e) {}
        }
    }

    public void run() {
        while (true) {
            try {
                final Socket s = server.accept();
                synchronized (this) {
                    if (current != null) current.close();
                    current = s;
                }
                Thread t = new Thread(new Runnable() {
                        public void run() {
                            serve(s);
                        }
                    }, "DOM " + domid + " connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            for (int c = in.read(); c >= 0; c = in.read()) {
                synchronized (this) {
                    if (s == current) receive((char)c, s);
                }
            }
        } catch (IOException e) {}
    }

    private void receive(char c, Socket s) throws IOException {
        StringBuffer out = new StringBuffer();
        if (state == 1) {
            if (c == '\r') out.append("\r\n# ");
            else if (c == 'r') state = 2;
        } else if (state > 1 && c == '\r') {
            String cmd = line.toString();
            line.setLength(0);
            if (state == 2) iceboot(cmd, out);
            else stf(cmd, out);
        } else if (state > 1 && c != '\n') {
            line.append(c);
        }
        s.getOutputStream().write(out.toString().getBytes("ISO-8859-1"));
    }

    private void iceboot(String cmd, StringBuffer out) {
        out.append(cmd).append("\r\n");
        if (cmd.trim().equals("stf")) {
            state = 3;
        } else if (cmd.trim().equals("crlf domid type type")) {
            out.append(domid).append("\r\n> ");
        } else {
            out.append("> ");
        }
    }

    private void stf(String cmd, StringBuffer out) {
        StringTokenizer st = new StringTokenizer(cmd, " ");
        if (cmd.equals("REBOOT")) {
            state = 2;
            return;
        } else if (st.countTokens() > 1 && st.nextToken().equals("RUN")) {
            st.nextToken();
            long sum = 0;
            boolean passed = true;
            while (st.hasMoreTokens()) {
                String value = st.nextToken();
                value = value.substring(value.indexOf('=') + 1);
                try {
                    long v = Long.parseLong(value);
                    sum += v;
                    passed &= v >= 0 && v <= 4095;
                } catch (NumberFormatException e) {}
            }
            out.append("passed ").append(passed).append("\r\nwaveform");
            for (int i = 0; i < 64; i++) out.append(' ').append(sum * i / 63);
            out.append("\r\n");
        } else {
            out.append("ERR").append(cmd.length() > 0 ? " " + cmd : "").append("\r\n");
        }
        out.append("OK\r\n");
    }
}
