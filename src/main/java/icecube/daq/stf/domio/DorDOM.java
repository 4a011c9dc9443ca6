/*
 * DirectDOM variant for a DOM on a DOR card wire pair, where every new connection comes from
 * DORPair.getSerialCom for the dom index. The constructor connects, detects the run state and
 * moves the DOM to state 2. A run-state change sends its command, closes the connection, and then
 * repeatedly waits, reopens through the pair and checks the state until it matches or the retries
 * run out. State is found by sending carriage returns and reading the prompt: ">" means iceboot
 * (2), "#" configboot (1), and a reply starting with "ERR" means STF (3).
 */
package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;
import icecube.daq.stf.dorutil.DORPair;
import icecube.daq.stf.dorutil.DORSerialCom;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DorDOM extends DirectDOM {

  /**
   * Source of fresh connections; dom picks one of the pair's two DOMs and is 0 for "A", anything
   * else "B", in getWirePair.
   */
  private DORPair pair;
  private int dom;
     
  public DorDOM(String DOMID,DORSerialCom serialCom,DORPair pair,int dom)
      throws IOException {

      this.DOMID = DOMID;
      this.pair = pair;
      this.dom = dom;
      this.serial = null;
      logger = Logger.getLogger("icecube.daq.stf.domio");
      reservation = (byte)0;
      this.serialCom = serialCom;
      this.serialCom.connect("stf");
      serialLock = true;
      try {
          runState = verifyRunState();
          // A new DorDOM therefore always starts in state 2, whatever state the DOM was found in.
          setRunState((byte)2);
      } catch (IOException e) {
          dispose();
          throw e;
      }
  }

  public synchronized void returnSerialCom(SerialCom sCom)
      throws IOException,DomIOException {

      super.returnSerialCom(sCom);
      // An IOException closes the device and is retried at once, with no pause, up to RETRIES
      // times; the last one is rethrown. A DomIOException is rethrown on the first occurrence.
      for (int i = 0; i < RETRIES; i++) {
          serialCom = pair.getSerialCom(dom);
          try {
              serialCom.connect("stf");
              // The state is read again rather than kept, as the borrower may have changed it
              // while holding the connection.
              runState = verifyRunState();
              break;
          } catch (DomIOException e) {
              throw e;
          } catch (IOException f) {
              logger.info("Failed to reestablish connection");
              try {
                  serialCom.disconnect();
              } catch (Exception e) {}
              if (i == RETRIES - 1) throw f;
          }
      }
  }

  /**
   * Unlike the base class, any current state may move to 2 or 3. Going to 2 sends "REBOOT\r" from
   * STF and a bare "r" from any other state, such as configboot (1).
   */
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
          if (state == 3) {
              serialCom.send("stf\r");
              // The connection is closed after the command, because the loop below opens a new one
              // from the pair for each attempt.
              serialCom.disconnect();
          } else if (state == 2) {
              
              if (runState == 3) {
                  serialCom.send("REBOOT\r");
              } else {
                  serialCom.send("r");
              }
              serialCom.disconnect();
          }
          // Each attempt waits TIMEOUT first, so with 10 × 500 ms the DOM gets at least 5 s. If
          // every attempt fails, runState is left unchanged and the change fails.
          for (i = 0; i < RETRIES; i++) {
              try {
                  Thread.sleep(TIMEOUT);
              } catch (InterruptedException f) {}
              try {
                  serialCom = pair.getSerialCom(dom);
                  serialCom.connect("stf");
                  if (verifyRunState() != state) {
                      logger.error(DOMID+" failed state change from "+runState+
                                   " to "+state);
                      throw new DomIOException(DOMID+" failed state change from "+
                                               runState+" to "+state);
                  } else {
                      runState = state;
                      break;
                  }
              } catch (FileNotFoundException e) {
                  logger.info(DOMID+
                              " on reconnect received -EBUSY....retrying");
              } catch (DomIOException e) {
                  try {
                      serialCom.disconnect();
                  } catch (Exception f) {}
                  throw e;
              } catch (IOException e) {
                  try {
                      serialCom.disconnect();
                  } catch (Exception f) {}
                  logger.info(e+"Failed to reestablish connection");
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
   * Three carriage returns are sent, each followed by a 100 ms pause and a receive with no
   * terminator, and all the text is joined. The last token, split on CR, LF and space, decides the
   * state: for "\r\n> \r\n> \r\n> " it is ">", so iceboot. Otherwise the first token of the whole
   * text is checked for "ERR".
   */
  protected byte verifyRunState() throws IOException,DomIOException {

      String rcvStr;
      DORSerialCom cSerialCom = (DORSerialCom)serialCom;
     /* Send carriage return */
      serialCom.send("\r");
      try {
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      rcvStr = cSerialCom.receive();
     /* Second carriage return */
      serialCom.send("\r");
      try {
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      rcvStr = rcvStr+cSerialCom.receive();
     /* Third carriage return */
      serialCom.send("\r");
      try {
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      rcvStr = rcvStr+cSerialCom.receive();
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
          // In iceboot the DOM id is read by sending the query, then skipping the prompt and the
          // echoed command before taking the id line and the next prompt.
          serialCom.send(" crlf domid type type\r");
          cSerialCom.receive(">",1000);
          cSerialCom.receive("crlf domid type type\r\n",1000);
          String id = cSerialCom.receive("\r\n",1000);
          this.DOMID = new StringTokenizer(id,"\r\n").nextToken();
          logger.info("Found DOM in iceboot state with DOMID "+DOMID);
          cSerialCom.receive("> ");
          return 2;
      } else if (tok.equals("#")) {
          logger.info("Found DOM in configboot state");
          try {
              Thread.sleep(200);
          } catch (Exception f) {}
          return 1;
      }

     /* Check for STF state */
      tok = new StringTokenizer(rcvStr).nextToken();
      if (tok.startsWith("ERR")) {
          logger.info("Found DOM in stf state");
          serialCom.send("QWERTY\r");
          cSerialCom.receive("QWERTY");
          cSerialCom.receive("OK\r\n");
          return 3;
      } else {
          logger.error("Unable to determine DOM run state");
          throw new DomIOException("Unable to determine DOM run state");
      }
  }

  /**
   * Builds a label from card, pair and DOM: card 1, pair 2, dom 0 gives "c1w2dA".
   */
  public String getWirePair() {
      return "c"+pair.getCardNumber()+"w"+pair.getNumber()+"d"+(dom==0?"A":"B");
  }

}
