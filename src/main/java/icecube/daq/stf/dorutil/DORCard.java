package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.util.List;

/**
 * A DOR card as the domhub driver shows it; see DOR.getCards().
 */
public interface DORCard
{
    List getPairs();

    int getNumber();

    String getFpgaVersion() throws DHDriverException;
}
