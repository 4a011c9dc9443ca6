/*
 * Connects to local DOR cards, runs the loaded tests on one DOM and switches a pair off and on
 * through STFApp, checking the listed wire pairs each time. It then switches a pair off directly
 * through DOR and expects reserving one of its DOMs to fail.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import icecube.daq.stf.dorutil.DOR;
import icecube.daq.stf.dorutil.DORCard;
import icecube.daq.stf.dorutil.DORPair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Assume;
import org.junit.Test;

/**
 * Runs inside stubs/dor/with-dor.sh, which puts a DOR card with two pairs in place.
 */
public class DORTest {

    private TreeSet wirePairs(STFApp app) {
        TreeSet pairs = new TreeSet();
        for (Iterator it = app.getDOMIDs(); it.hasNext(); ) pairs.add(app.getWirePair((String)it.next()));
        return pairs;
    }

    @Test
    public void connectsTheCardsDOMsRunsTestsAndSwitchesAPair() throws Exception {
        // Skipped, not failed, when no driver is present.
        Assume.assumeTrue(DOR.isDriverAvailable());
        STFApp app = new STFApp();
        app.connect();
        app.loadTestFiles(Fixtures.testFolder().getPath());
        List all = Arrays.asList(new String[] {"c0w0dA", "c0w0dB", "c0w1dA", "c0w1dB"});
        // The TreeSet sorts wire pairs, so the check does not depend on the order DOMs are listed.
        assertEquals(all, Arrays.asList(wirePairs(app).toArray()));

        String dom = (String)app.getDOMIDs().next();
        STFTesterTest.Run run = new STFTesterTest.Run(app, 1);
        app.reserve(dom);
        app.test(dom, app.getTests(), false, 20);
        run.await();
        assertEquals(2, run.results.size());
        run.checkOutcomes();

        // Card 0 pair 1 off leaves only the two pair-0 DOMs, the first two entries of all.
        app.power(0, 1, false);
        assertEquals(all.subList(0, 2), Arrays.asList(wirePairs(app).toArray()));
        app.power(0, 1, true);
        assertEquals(all, Arrays.asList(wirePairs(app).toArray()));
        // Switching pairs must leave no device file under /domhub/ open.
        assertEquals("[]", Fixtures.openFiles("/domhub/").toString());

        // A pair switched off behind STF's back fails its DOM's reservation.
        for (Iterator it = app.getDOMIDs(); it.hasNext(); ) {
            dom = (String)it.next();
            if (app.getWirePair(dom).equals("c0w1dA")) break;
        }
        ((DORPair)((DORCard)DOR.getCards().get(0)).getPairs().get(1)).power(false);
        try {
            app.reserve(dom);
            fail("reserved a DOM without power");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("failed state change from 2 to 3"));
        }
        app.close();
    }
}
