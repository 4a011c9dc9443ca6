package icecube.daq.stf.stfapp;

/**
 * Told of each test result, or of a DOM's overall result.
 */
public interface STFDataListener {

    void testPerformed(TestEvent e);
}
