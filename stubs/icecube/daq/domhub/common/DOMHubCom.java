package icecube.daq.domhub.common;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the DOMHub's remote interface, as STFApp and DOMHubDOM use it over RMI.
 */
public interface DOMHubCom extends Remote {

    void powerDownAllChannels() throws RemoteException, DHDriverException;

    void powerUpAllChannels() throws RemoteException, DHDriverException;

    DOMStatusList getDOMStatusList() throws RemoteException;

    /**
     * A new, unconnected SerialCom to the DOM.
     */
    SerialCom getSerialCom(String DOMID) throws RemoteException, ChannelUnavailableException;

    /**
     * The DOM's place on the hub, as c&lt;card&gt;w&lt;pair&gt;d&lt;A|B&gt;.
     */
    String getWirePair(String DOMID) throws RemoteException, ChannelUnavailableException;
}
