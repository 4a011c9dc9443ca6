package icecube.daq.domhub.common.messaging;

import java.io.IOException;

/**
 * Stand-in for the DOMHub library's serial connection to a DOM, with the members that STF calls.
 */
public interface SerialCom {

    void connect(String context) throws IOException;

    void disconnect() throws IOException;

    void send(String data) throws IOException;

    /**
     * Reads until what has been read ends with terminator and returns all of it.
     */
    String receive(String terminator) throws IOException;
}
