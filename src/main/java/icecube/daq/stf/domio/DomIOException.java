package icecube.daq.stf.domio;

import java.io.IOException;

/**
 * A DOM that does not answer as its run state requires.
 */
public class DomIOException extends IOException {

  public DomIOException(String message) {
      super(message);
  }
}
