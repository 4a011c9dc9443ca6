package icecube.daq.stf.domio;

import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * DOM on a remote DOMHub, reached through the SerialCom that the hub hands out. The hub's DOMs
 * are in iceboot. A returned SerialCom is replaced by a fresh one from the hub.
 */
public class DOMHubDOM extends DirectDOM {

  private DOMHubCom hubCom;
  private String wirePair;

  public DOMHubDOM(String DOMID,DOMHubCom hubCom)
      throws IOException,ChannelUnavailableException {

      this.DOMID = DOMID;
      this.hubCom = hubCom;
      logger = Logger.getLogger("icecube.daq.stf.domio");
      reservation = (byte)0;
      serial = null;
      wirePair = hubCom.getWirePair(DOMID);
      serialCom = hubCom.getSerialCom(DOMID);
      serialCom.connect("stf");
      serialLock = true;
      try {
          runState = verifyRunState();
      } catch (IOException e) {
          dispose();
          throw e;
      }
  }

  public synchronized void returnSerialCom(SerialCom sCom)
      throws IOException,DomIOException {

      super.returnSerialCom(sCom);
      try {
          serialCom = hubCom.getSerialCom(DOMID);
      } catch (ChannelUnavailableException e) {
          throw new DomIOException(e.getMessage());
      }
      serialCom.connect("stf");
      runState = verifyRunState();
  }

  public String getWirePair() {
      // The DOM's place on the hub, for example "c0w1dB".
      return wirePair;
  }
}
