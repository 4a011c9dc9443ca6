package sim;

import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Stand-in for a DOMHub server (it commands devices, so it is not rebuilt): an RMI registry on
 * this machine with "domhubapp" bound to a hub of N simulated DOMs on ports base to base+N-1 of
 * 127.0.0.1, two to a wire pair of card 0. Powering the channels up boots the DOMs into iceboot.
 * Usage: java -cp stf.jar sim.DOMHubServer base N
 */
public class DOMHubServer extends UnicastRemoteObject implements DOMHubCom {
    private SimulatedDOM[] doms;

    public DOMHubServer(int base, int n) throws Exception {
        doms = new SimulatedDOM[n];
        for (int i = 0; i < n; i++) doms[i] = new SimulatedDOM(base + i, 0);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        DOMHubServer hub = new DOMHubServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        LocateRegistry.createRegistry(1099).rebind("domhubapp", hub);
        System.out.println("DOMHub domhubapp ready with " + args[1] + " DOMs");
    }

    public void powerDownAllChannels() {
        for (int i = 0; i < doms.length; i++) doms[i].power(0);
    }

    public void powerUpAllChannels() {
        for (int i = 0; i < doms.length; i++) doms[i].power(2);
    }

    public DOMStatusList getDOMStatusList() {
        DOMStatusList list = new DOMStatusList();
        for (int i = 0; i < doms.length; i++)
            if (doms[i].getState() != 0) list.add(new DOMStatus(doms[i].getDOMID()));
        return list;
    }

    public SerialCom getSerialCom(String DOMID) throws ChannelUnavailableException {
        return new SocketSerialCom("127.0.0.1", doms[find(DOMID)].getPort());
    }

    public String getWirePair(String DOMID) throws ChannelUnavailableException {
        int i = find(DOMID);
        return "c0w" + i / 2 + "d" + (i % 2 == 0 ? "A" : "B");
    }

    private int find(String DOMID) throws ChannelUnavailableException {
        for (int i = 0; i < doms.length; i++)
            if (doms[i].getDOMID().equals(DOMID) && doms[i].getState() != 0) return i;
        throw new ChannelUnavailableException("No powered DOM " + DOMID);
    }
}
