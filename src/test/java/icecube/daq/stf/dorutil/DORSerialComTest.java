/*
 * Uses a temporary file as the device with a 4-byte buffer to check how DORSerialCom splits reads
 * and writes.
 */
package icecube.daq.stf.dorutil;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DORSerialComTest {

    private File device(String content) throws Exception {
        File f = File.createTempFile("dhc", "");
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void whatFollowsATerminatorOrALengthIsKeptForTheNextRead() throws Exception {
        // Trace: "ab\r\n" leaves "cd" buffered, which starts "cd>"; receive(4) gives " 012",
        // receive(5) spans two buffer fills for "34567", then the rest "89", then "" at the end of
        // the file.
        DORSerialCom com = new DORSerialCom(device("ab\r\ncd> 0123456789").getPath(), 4);
        assertEquals("ab\r\n", com.receive("\r\n"));
        assertEquals("cd>", com.receive(">", 1000));
        assertEquals(" 012", new String(com.receive(4)));
        assertEquals("34567", new String(com.receive(5)));
        assertEquals("89", com.receive());
        assertEquals("", com.receive());
    }

    @Test
    public void sendWritesEveryByteInBlocksOfTheBufferSize() throws Exception {
        File f = device("");
        DORSerialCom com = new DORSerialCom(f.getPath(), 4);
        com.send("RUN t a=1\r");
        com.send("abcd");
        com.disconnect();
        // The 10-byte command goes out in blocks of 4, 4 and 2; nothing is lost and the second
        // send follows directly.
        assertEquals("RUN t a=1\rabcd", new String(Files.readAllBytes(f.toPath())));
    }
}
