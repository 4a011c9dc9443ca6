/*
 * Exercises STFApp's cycle of reserving a DOM, running tests on it and releasing it, against
 * simulated DOMs. The order is connect, loadTestFiles, then a new Run, then reserve and test for
 * each DOM. Run registers one listener for each test's event and one for each DOM's overall
 * result. On the overall result it releases the DOM and counts down a latch, and await waits on
 * that latch. The stf_db.txt file in the working directory is read afterwards to check what was
 * stored.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import sim.SimulatedDOM;

public class STFTesterTest {

    /**
     * Collects the events of a run; on each overall result it releases the DOM, as the command
     * line's close() does, which works only once the DOM holds its SerialCom again.
     */
    static class Run {
        /**
         * Synchronized, since the listeners add to these lists while the test thread waits and
         * later reads them.
         */
        final List results = Collections.synchronizedList(new ArrayList());
        final List overall = Collections.synchronizedList(new ArrayList());
        final List errors = Collections.synchronizedList(new ArrayList());
        /**
         * One count for each DOM, released by its overall result.
         */
        final CountDownLatch done;

        Run(final STFApp app, int doms) {
            done = new CountDownLatch(doms);
            app.removeAll();
            app.initializeTest();
            app.addDataListener(new STFDataListener() {
                    public void testPerformed(TestEvent e) {
                        results.add(e);
                    }
                });
            app.addResultListener(new STFDataListener() {
                    public void testPerformed(TestEvent e) {
                        overall.add(e);
                        // A failed release is kept rather than thrown, so the latch still counts
                        // down and await can report the failure.
                        try {
                            app.release(e.getDOM());
                        } catch (Exception f) {
                            errors.add(f);
                        }
                        done.countDown();
                    }
                });
        }

        void await() throws Exception {
            // Fails if any DOM gives no overall result within 120 s.
            assertTrue(done.await(120, TimeUnit.SECONDS));
            // Comparing the list's text makes a failure show the collected exceptions.
            assertEquals("[]", errors.toString());
        }

        /**
         * Every pass.xml passed and every other test failed.
         */
        void checkOutcomes() {
            for (Iterator it = results.iterator(); it.hasNext(); ) {
                TestEvent e = (TestEvent)it.next();
                assertEquals(e.getTest(), e.getTest().equals("pass.xml"), e.getResult());
            }
        }
    }

    @Test
    public void runsEachTestOnEachDOMThenReportsTheOverallResult() throws Exception {
        List doms = Fixtures.doms(47100, 2);
        STFApp app = new STFApp();
        app.connect("127.0.0.1", 47100, 2, STFApp.EVEN_AND_ODD);
        app.loadTestFiles(Fixtures.testFolder().getPath());
        assertEquals(doms.size(), Fixtures.list(app.getDOMIDs()).size());
        Run run = new Run(app, 2);
        for (int i = 0; i < doms.size(); i++) {
            String dom = Fixtures.id(doms, i);
            app.reserve(dom);
            // The true flag and -20.5 are stored with each result as the integrated-DOM flag and
            // the temperature.
            app.test(dom, app.getTests(), true, -20.5f);
        }
        run.await();

        // 2 DOMs times 2 tests gives 4 test events and 2 overall results.
        assertEquals(4, run.results.size());
        for (Iterator it = run.results.iterator(); it.hasNext(); ) {
            TestEvent e = (TestEvent)it.next();
            // The test name is the message; pass.xml must pass and fail.xml must fail.
            assertEquals(e.getTest(), e.getTest().equals("pass.xml"), e.getResult());
            assertEquals(app.getSerial(e.getDOM()), e.getSerial());
            if (e.getResult()) {
                assertTrue(e.getTestOutput().contains(" domid=\"" + e.getDOM() + "\""));
                // A passed output echoes the input parameters, then passed and a waveform that
                // starts 0 13 26.
                assertTrue(e.getTestOutput(), e.getTestOutput().contains(
                    "\"urn:stf:test\"><pedestal_scan><parameters><atwd_chip>0</atwd_chip><level>850</level>" +
                    "<passed>true</passed><waveform>0 13 26 "));
            }
        }
        assertEquals(2, run.overall.size());
        // Each DOM ran fail.xml, so the first overall result must be a failure.
        assertFalse(((TestEvent)run.overall.get(0)).getResult());
        String db = Fixtures.read("stf_db.txt");
        // Rows are tab-separated: kind, DOM ID, test tag, outcome, temperature and flag.
        assertTrue(db.contains("result\t" + Fixtures.id(doms, 0) + "\tpedestal_scan\tpassed\t-20.5\ttrue\n"));
        assertTrue(db.contains("result\t" + Fixtures.id(doms, 1) + "\tpulser_amplitude\tfailed\t-20.5\ttrue\n"));
        app.close();
    }

    /**
     * A terminal DOM that takes more than one check to reboot is released; one that stops
     * answering fails its reservation.
     */
    @Test
    public void aSlowDOMIsWaitedForAndADeadOneFails() throws Exception {
        List doms = Fixtures.doms(47150, 2);
        STFApp app = new STFApp();
        app.connect("127.0.0.1", 47150, 2, STFApp.EVEN_AND_ODD);
        final SimulatedDOM slow = (SimulatedDOM)doms.get(0);
        app.reserve(slow.getDOMID());
        // Still booting (in configboot) at the first check, in iceboot by the second.
        slow.power(1);
        // Setting power(2) after 4.5 s means the first check sees the DOM still booting, so
        // release must keep checking rather than give up.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(4500);
                } catch (InterruptedException e) {}
                slow.power(2);
            }
        }.start();
        app.release(slow.getDOMID());

        SimulatedDOM dead = (SimulatedDOM)doms.get(1);
        dead.power(0);
        try {
            // The reservation must throw an IOException that names the failed change from state 2
            // to 3; returning normally reaches fail.
            app.reserve(dead.getDOMID());
            fail("reserved a DOM that does not answer");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("failed state change from 2 to 3"));
        }
        app.close();
    }

    @Test
    public void stopEndsTheRunAfterTheTestInProgress() throws Exception {
        String dom = Fixtures.id(Fixtures.doms(47110, 1), 0);
        STFApp app = new STFApp();
        app.connect("127.0.0.1", 47110, 1, STFApp.EVEN_AND_ODD);
        app.loadTestFiles(Fixtures.testFolder().getPath());
        // 2000 copies of one test keep the run going when stopTest is called.
        List tests = new ArrayList(Collections.nCopies(2000, "pass.xml"));
        Run run = new Run(app, 1);
        app.reserve(dom);
        // false and 20 are the flag and temperature; results arrive through the listeners, which
        // is why stopTest can follow at once.
        app.test(dom, tests.iterator(), false, 20);
        app.stopTest();
        run.await();
        // Some queued tests must never run after the stop.
        assertTrue(run.results.size() < tests.size());
        // Though every test that ran passed, a stopped run reports its overall result as failed.
        assertFalse(((TestEvent)run.overall.get(0)).getResult());
        app.close();
    }
}
