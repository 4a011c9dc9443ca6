package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.DHDriverException;

import java.io.IOException;

/**
 * One wire pair of a DOR card, with DOM A (0) and DOM B (1).
 */
public interface DORPair
{
    int getCardNumber();

    int getNumber();

    String getDevFile(int dom);

    DORSerialCom getSerialCom(int dom) throws IOException;

    boolean hasDom0() throws DHDriverException;

    boolean hasDom1() throws DHDriverException;

    boolean isPluggedIn() throws DHDriverException;

    boolean isPowered() throws DHDriverException;

    void power(boolean enable) throws DHDriverException;

    void softboot(int dom) throws DHDriverException;
}
