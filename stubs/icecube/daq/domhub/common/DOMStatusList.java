package icecube.daq.domhub.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stand-in for the DOMHub's list of the DOMs it found.
 */
public class DOMStatusList implements Serializable {
    private ArrayList list = new ArrayList();

    public void add(DOMStatus status) {
        list.add(status);
    }

    public int getDOMCount() {
        return list.size();
    }

    public DOMStatus getDOMStatus(int i) {
        return (DOMStatus)list.get(i);
    }
}
