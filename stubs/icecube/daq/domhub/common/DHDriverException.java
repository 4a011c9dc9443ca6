package icecube.daq.domhub.common;

/**
 * Stand-in for the DOMHub library's driver exception: the DOR driver or a hub failed.
 */
public class DHDriverException extends Exception {

    public DHDriverException() {
        super();
    }

    public DHDriverException(String message) {
        super(message);
    }
}
