/*
 * Base class for a DOM driven directly over one SerialCom. It holds the DOM's id, a reservation
 * byte, a run state and a flag saying whether this object currently holds its connection. A caller
 * borrows the connection with getSerialCom and must hand back that same object through
 * returnSerialCom; run-state changes are refused while it is lent out. The run state is learned by
 * sending a query and parsing the reply in verifyRunState, and every state change is checked that
 * way before runState is updated.
 */
package icecube.daq.stf.domio;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public abstract class DirectDOM implements DOM {

  protected Logger logger;
  protected String DOMID;
  protected byte reservation;
  protected byte runState;
  protected SerialCom serialCom;
  /**
   * True while this object holds serialCom; getSerialCom sets it false and returnSerialCom sets it
   * true again.
   */
  protected boolean serialLock;
  protected String serial;

  /**
   * Subclasses use these to pace reconnect and verify loops: DorDOM sleeps TIMEOUT before each of
   * up to RETRIES attempts.
   */
  public static final int TIMEOUT = 500;
  public static final int RETRIES = 10;

  public synchronized String getDOMID() {
      return DOMID;
  }

  public synchronized void setSerial(String serial) {
      this.serial = serial;
  }

  public synchronized String getSerial() {
      return serial;
  }

  public synchronized byte getReservation() {
      return reservation;
  }

  public synchronized void setReservation(byte reservation) {
      this.reservation = reservation;
      logger.info(DOMID+" reservation successfully set to "+reservation);
  }

  public synchronized byte getRunState() {
      return runState;
  }

  /**
   * Only state 2 to 3 and state 3 to 2 are handled here; asking for the current state returns at
   * once, and any other pair throws. runState changes only after verifyRunState reports the
   * requested state.
   */
  public synchronized void setRunState(byte state)
      throws IOException,DomIOException {
   
      if (!serialLock) {
          logger.error(DOMID+" does not have lock on its SerialCom..."+
                       "cannot change run state");
          throw new
              DomIOException(DOMID+" does not have lock on its SerialCom..."+
                             "cannot change run state");
      } else if (runState == state) {
          logger.info(DOMID+" run state successfully set to "+state);
          return;
      } else if (runState == 2) {
          
          if (state == 3) {
              logger.info("Changing run state for "+DOMID+" to "+state);
              serialCom.send("stf\r");
              try {
                  Thread.sleep(100);
              } catch (InterruptedException e) {
                  ;
              }
              // The line read here is dropped, so the query sent by verifyRunState is answered on
              // an otherwise empty input.
              serialCom.receive("\r\n");
              if (verifyRunState() != state) {
                  logger.error(DOMID+" failed state change from "+runState+
                               " to "+state);
                  throw new DomIOException(DOMID+" failed state change from "+
                                           runState+" to "+state);
              } else {
                  runState = state;
              }
          } else {
              logger.error("Runstate "+state+" is not supported");
              throw new DomIOException("Runstate "+state+" is not supported");
          }
      } else if (runState == 3 && state == 2) {
          // Leaves STF with "REBOOT\r", as DorDOM and TerminalDOM do.
          logger.info("Changing run state for "+DOMID+" to "+state);
          serialCom.send("REBOOT\r");
          if (verifyRunState() != state) {
              logger.error(DOMID+" failed state change from "+runState+
                           " to "+state);
              throw new DomIOException(DOMID+" failed state change from "+
                                       runState+" to "+state);
          }
          runState = state;
      } else {
          logger.error("Runstate "+state+" is not supported");
          throw new DomIOException("Runstate "+state+" is not supported");
      }
  }

  /**
   * Can be called only once per loan: a second call before returnSerialCom throws, because
   * serialLock is already false.
   */
  public synchronized SerialCom getSerialCom() throws DomIOException {

      if (!serialLock) {
          logger.error("SerialCom for "+DOMID+" already provided");
          throw new DomIOException("SerialCom for "+DOMID+" already provided");
      } else {
          serialLock = false;
          logger.info("SerialCom provided for "+DOMID);
          return serialCom;
      }
  }

  /**
   * The returned object is compared by identity, so only the instance handed out is accepted.
   * After this, serialCom is null; the subclasses here open a new connection right after calling
   * it.
   */
  public synchronized void returnSerialCom(SerialCom sCom)
      throws IOException,DomIOException {

      if (sCom != serialCom) {
          logger.error("Received SerialCom for DOM "+DOMID+
                       " does not match");
          throw new DomIOException("Received SerialCom for DOM "+DOMID+
                                   " does not match");
      } else {
          try {
              sCom.disconnect();
          } catch (IOException e) {
              logger.warn("Serial disconnect for DOM "+DOMID+" failed");
          }
          serialCom = null;
          serialLock = true;
      }
  }

  /**
   * Sends the query and looks at the first token of the reply, splitting on CR, LF, space and '>'.
   * For example "> crlf domid type type" yields "crlf", which is read as iceboot (2): the next
   * line is taken as the DOM id and input is read up to the prompt. A reply starting with "ERR" is
   * read as STF (3). Anything else throws.
   */
  protected byte verifyRunState() throws IOException,DomIOException {

      String rcvStr = null;
      logger.info("Sending "+DOMID+" crlf domid type type");
      serialCom.send(" crlf domid type type\r");
      try {
          rcvStr = new StringTokenizer(serialCom.receive("\r\n"),"\r\n >").
              nextToken();
      } catch (NoSuchElementException e) {
          // If the first line held only delimiters, such as a bare CRLF, there is no token, so one
          // more line is read; a second empty line lets the exception escape.
          rcvStr = new StringTokenizer(serialCom.receive("\r\n"),"\r\n >").
              nextToken();
      }
      logger.info("Reply from "+DOMID+": "+rcvStr);
      if (rcvStr.startsWith("crlf")) {
          String id = serialCom.receive("\r\n");
          this.DOMID = new StringTokenizer(id,"\r\n").nextToken();
          logger.info("Found DOM in iceboot state with DOMID "+this.DOMID);
          serialCom.receive(">");
          return 2;
      } else if (rcvStr.startsWith("ERR")) {
          serialCom.receive("\r\n");
          logger.info("Found DOM in STF state");
          return 3;
      } else {
          logger.error("Unable to determine DOM run state");
          throw new DomIOException("Unable to determine DOM run state");
      }
  }

  protected void finalize() throws Throwable {
      serialCom.disconnect();
  }
  
  /**
   * Unlike finalize, any exception from disconnect is ignored here.
   */
  public void dispose() {
  
      try {
          serialCom.disconnect();
      }
      catch (Exception e) {}
  }
}
