/*
 * DirectDOM variant for a DOM reached through a SocketSerialCom to a host and port, where each
 * reconnect builds a new socket connection. The constructor connects, detects the state and moves
 * the DOM to state 2. A run-state change sends its command on the open connection and then polls
 * with verifyRunState until the state matches or the retries are spent. State detection sends four
 * carriage returns, reading one line after each, and classifies the result as iceboot (2),
 * configboot (1) or STF (3).
 */
package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.domhub.common.messaging.SocketSerialCom;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class TerminalDOM extends DirectDOM {

  private String host;
  private int port;
     
  /**
   * Any IOException from detection or from the move to state 2 closes the connection before being
   * rethrown.
   */
  public TerminalDOM(String DOMID,String host,int port)
      throws IOException,DomIOException {

      this.DOMID = DOMID;
      this.host = host;
      this.port = port;
      logger = Logger.getLogger("icecube.daq.stf.domio");
      reservation = (byte)0;
      serialCom = new SocketSerialCom(host,port);
      serialCom.connect("stf");
      serialLock = true;
      serial = null;
      try {
          runState = verifyRunState();
          setRunState((byte)2);
      } catch (IOException e) {
          dispose();
          throw e;
      }
  }

  /**
   * After the base class drops the old connection, waits 1 s, opens a new one to the same host and
   * port and reads the state again. A failure here is not retried and reaches the caller.
   */
  public synchronized void returnSerialCom(SerialCom sCom)
      throws IOException,DomIOException {

      super.returnSerialCom(sCom);
      try {
          Thread.sleep(1000);
      } catch (InterruptedException e) {}
      serialCom = new SocketSerialCom(host,port);
      serialCom.connect("stf");
      runState = verifyRunState();
  }

  public synchronized void setRunState(byte state)
      throws DomIOException,IOException {

      int i;
      if (!serialLock) {
          logger.error(DOMID+" does not have lock on its SerialCom..."+
                       "cannot change run state");
          throw new
              DomIOException(DOMID+" does not have lock on its SerialCom..."+
                             "cannot change run state");
      } else if (runState == state) {
          logger.info(DOMID+" run state successfully set to "+state);
          return;
      }
      if (state == 3 || state == 2) {
          logger.info("Changing run state for "+DOMID+" to "+state);
          // The connection stays open after the command, unlike DorDOM, and the same connection is
          // polled below.
          if (state == 3) {
              serialCom.send("stf\r");
          } else if (state == 2) {
              
              if (runState == 3) {
                  serialCom.send("REBOOT\r");
              } else {
                  // "r" is sent with no carriage return; it is used from any state other than 3,
                  // such as configboot (1).
                  serialCom.send("r");
              }
          }
          // Up to 10 checks, each 3 s after the last, give the DOM about 30 s to reach the new
          // state. A check that finds another state, or throws an IOException, is retried; the
          // change fails once all of them have.
          for (i = 0; i < RETRIES; i++) {
              try {
                  Thread.sleep(3000);
              } catch (InterruptedException f) {}
              try {
                  if (verifyRunState() == state) {
                      runState = state;
                      break;
                  }
              } catch (IOException e) {
                  logger.info(e+" -- Failed to reestablish connection");
              }
          }
          if (runState != state) {
              logger.error(DOMID+" failed state change from "+runState+
                           " to "+state);
              throw new DomIOException(DOMID+" failed state change from "+
                                       runState+" to "+state);
          }
      } else {
          logger.error("Runstate "+state+" is not supported");
          throw new DomIOException("Runstate "+state+" is not supported");
      }
  }

  /**
   * Each carriage return is followed by a 100 ms pause and a read up to CRLF; the four lines are
   * joined and the last token, split on CR, LF and space, picks the state. A final ">" gives
   * iceboot (2) and "#" gives configboot (1).
   */
  protected byte verifyRunState() throws IOException,DomIOException {

      String rcvStr;
     /* Send carriage return */
      serialCom.send("\r");
      try {
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      rcvStr = serialCom.receive("\r\n");
     /* Second carriage return */
      serialCom.send("\r");
      try {
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      rcvStr = rcvStr+serialCom.receive("\r\n");
     /* Third carriage return */
      serialCom.send("\r");
      try {
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      rcvStr = rcvStr+serialCom.receive("\r\n");
     /* Fourth carriage return */
      serialCom.send("\r");
      try {
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      rcvStr = rcvStr+serialCom.receive("\r\n");
     /* Clip just the last part of the received String */
      StringTokenizer st = new StringTokenizer(rcvStr,"\r\n ");
      String tok = null;
      while (st.hasMoreTokens()) {
          tok = st.nextToken();
      }
      if (tok == null) {
          logger.error("Unable to determine DOM run state");
          throw new DomIOException("Unable to determine DOM run state");
      } else if (tok.equals(">")) {
          serialCom.send(" crlf domid type type\r");
          serialCom.receive(">");
          serialCom.receive("crlf domid type type\r\n");
          String id = serialCom.receive("\r\n");
          this.DOMID = new StringTokenizer(id,"\r\n").nextToken();
          logger.info("Found DOM in iceboot state with DOMID "+DOMID);
          serialCom.receive("> ");
          return 2;
      } else if (tok.equals("#")) {
          logger.info("Found DOM in configboot state");
          try {
              Thread.sleep(200);
          } catch (Exception f) {}
          return 1;
      }

     /* Check for STF state */
      tok = new StringTokenizer(rcvStr,"\r\n stf").nextToken();
      if (tok.startsWith("ERR")) {
          logger.info("Found DOM in stf state");
          serialCom.send("QWERTY\r");
          serialCom.receive("QWERTY");
          serialCom.receive("OK\r\n");
          return 3;
      } else {
          logger.error("Unable to determine DOM run state");
          throw new DomIOException("Unable to determine DOM run state");
      }
  }

  /**
   * The label is just the port number, so port 4001 gives "4001".
   */
  public String getWirePair() {
      return ""+port;
  }
  public void dispose() {
  
      try {
          serialCom.disconnect();
      }
      catch (Exception e) {}
  }

}
