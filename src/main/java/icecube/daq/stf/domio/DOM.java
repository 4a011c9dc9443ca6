package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;

/**
 * A DOM that STF can reserve, switch between run states and talk to through its SerialCom.
 */
public interface DOM {

  String getDOMID();

  void setSerial(String serial);

  String getSerial();

  byte getReservation();

  void setReservation(byte reservation);

  byte getRunState();

  void setRunState(byte state) throws IOException;

  SerialCom getSerialCom() throws DomIOException;

  void returnSerialCom(SerialCom sCom) throws IOException;

  String getWirePair();

  void dispose();
}
