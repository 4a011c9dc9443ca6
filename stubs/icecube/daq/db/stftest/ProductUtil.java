/*
 * Serials live in STFRun's file, so later readers in the same working directory see them, and the
 * latest serial added for an ID wins.
 */
package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;

import java.io.IOException;

/**
 * Stand-in for the production-test database's product records: the tag serials of mainboards and
 * DOMs, kept in the STFRun's file.
 */
public class ProductUtil {
    private STFRun run;

    public ProductUtil(STFRun run) {
        this.run = run;
    }

    public boolean verifyMainboardId(String domid) {
        return run.find("mainboard", domid) != null;
    }

    public void addMainboard(String domid, String tagSerial) throws DOMProdTestException {
        add("mainboard", domid, tagSerial);
    }

    public String getMainboardTagSerial(String domid) {
        return run.find("mainboard", domid);
    }

    public boolean verifyDOMId(String domid) {
        return run.find("dom", domid) != null;
    }

    public void addDOM(String domid, String tagSerial) throws DOMProdTestException {
        add("dom", domid, tagSerial);
    }

    public String getDOMTagSerial(String domid) {
        return run.find("dom", domid);
    }

    private void add(String kind, String domid, String tagSerial) throws DOMProdTestException {
        try {
            run.write(new String[] {kind, domid, tagSerial});
        } catch (IOException e) {
            throw new DOMProdTestException("Cannot add " + kind + " " + domid + ": " + e);
        }
    }
}
