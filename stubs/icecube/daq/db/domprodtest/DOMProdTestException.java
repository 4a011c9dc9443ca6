package icecube.daq.db.domprodtest;

/**
 * Stand-in for the production-test database client's exception.
 */
public class DOMProdTestException extends Exception {

    public DOMProdTestException(String message) {
        super(message);
    }
}
