package icecube.daq.domhub.common;

/**
 * Stand-in for the DOMHub library's exception: the hub cannot give a DOM's channel.
 */
public class ChannelUnavailableException extends Exception {

    public ChannelUnavailableException(String message) {
        super(message);
    }
}
