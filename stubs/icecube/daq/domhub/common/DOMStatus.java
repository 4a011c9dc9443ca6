package icecube.daq.domhub.common;

import java.io.Serializable;

/**
 * Stand-in for the DOMHub's status of one DOM.
 */
public class DOMStatus implements Serializable {
    private String DOMID;

    public DOMStatus(String DOMID) {
        this.DOMID = DOMID;
    }

    public String getDOMID() {
        return DOMID;
    }
}
