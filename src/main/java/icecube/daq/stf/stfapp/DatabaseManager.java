package icecube.daq.stf.stfapp;

import icecube.daq.db.domprodtest.DOMProdTestException;

/**
 * Where a tester saves each test result.
 */
public interface DatabaseManager {

    void addResultToDatabase(String xml, boolean integratedDom, float temperature)
        throws DOMProdTestException;
}
