/*
 * Serves a simulated DOMHub with two DOMs through an RMI registry, connects STFApp by URL and runs
 * all loaded tests on both DOMs twice. It then checks that each released DOM answers iceboot on
 * its socket and that closing STFApp leaves the hub with no DOMs.
 */
package icecube.daq.stf.stfapp;

import static org.junit.Assert.assertEquals;

import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import sim.DOMHubServer;

public class DOMHubDOMTest {

    @Test
    public void runsTheHubsDOMsTwiceAndPowersTheHubDownOnClose() throws Exception {
        // Makes the exported hub give a loopback address, so the lookup works without network
        // setup.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        DOMHubServer hub = new DOMHubServer(47400, 2);
        LocateRegistry.createRegistry(1099).rebind("domhubapp", hub);
        STFApp app = new STFApp();
        app.connect("//127.0.0.1/domhubapp");
        app.loadTestFiles(Fixtures.testFolder().getPath());
        List doms = Fixtures.list(app.getDOMIDs());
        HashSet pairs = new HashSet();
        for (Iterator it = doms.iterator(); it.hasNext(); ) pairs.add(app.getWirePair((String)it.next()));
        assertEquals(new HashSet(Arrays.asList(new String[] {"c0w0dA", "c0w0dB"})), pairs);

        // The second round proves a DOM can be reserved again after DOMHubDOM replaced its
        // returned SerialCom.
        for (int i = 0; i < 2; i++) {
            STFTesterTest.Run run = new STFTesterTest.Run(app, 2);
            for (Iterator it = doms.iterator(); it.hasNext(); ) {
                String dom = (String)it.next();
                app.reserve(dom);
                app.test(dom, app.getTests(), false, 20);
            }
            run.await();
            // Two events per DOM across the two DOMs.
            assertEquals(4, run.results.size());
            run.checkOutcomes();
        }
        // Released, the DOMs are back in iceboot, which answers an empty line with its prompt.
        for (int i = 0; i < 2; i++) {
            // The simulated DOMs listen on consecutive ports from 47400.
            SocketSerialCom com = new SocketSerialCom("127.0.0.1", 47400 + i);
            com.connect("test");
            com.send("\r");
            assertEquals("\r\n", com.receive("\r\n"));
        }
        app.close();
        assertEquals(0, hub.getDOMStatusList().getDOMCount());
    }
}
