/*
 * Reads and writes raw bytes on a device path through the channel of a RandomAccessFile opened
 * read/write. Sends are cut into chunks of at most messageSize bytes, and each low-level read
 * takes at most messageSize bytes. Bytes read past what a receive call returns are kept in
 * readBuf, and the next receive call uses them before reading the device again. After disconnect
 * the channel and file are null, so any later send, receive or connect call fails.
 */
package icecube.daq.stf.dorutil;

import icecube.daq.domhub.common.messaging.SerialCom;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * IceCube serial com interface over a dor
 */
public class DORSerialCom implements SerialCom
{
    /**
     * Largest chunk written per channel write and largest number of bytes taken per channel read.
     */
    private int messageSize;
    private FileChannel fileChannel;
    private RandomAccessFile raf;
    /**
     * Bytes already read from the device but not yet returned; they are empty whenever nothing is
     * pending.
     */
    private byte[] readBuf;
    private Logger logger;


    public DORSerialCom(String devStr, int messageSize) throws IOException
    {
        this.messageSize = messageSize;
        raf = new RandomAccessFile(devStr, "rw");
        fileChannel = raf.getChannel();
        readBuf = new byte[] {};
        logger = Logger.getLogger("icecube.daq.stf.dorutil");
    }


    public void connect(String context)
    {
        // A null channel means disconnect has already run.
        if (fileChannel == null) { throw new NullPointerException(); }
    }


    public void disconnect() throws IOException
    {
        raf.close();
        fileChannel = null;
        raf = null;
    }


    public byte[] receive(int length) throws IOException
    {
        ByteBuffer bb = ByteBuffer.allocate(length);

        // put the buffer in, blocking until length reached
        bb.put(readBuffer(length));
        while (bb.position() < length) {
            byte[] data = read();
            if (data.length == 0) {
                try { Thread.sleep(100); }
                catch (InterruptedException e) { throw new InterruptedIOException(); }
            }

            // On overshoot, only the bytes that fit go into bb and the rest are pushed back.
            // Example: length 10, 6 bytes held, read returns 7, so 4 fill bb and 6+7-10=3 go to
            // readBuf, which readBuffer left empty.
            if (bb.position() + data.length > length) {
                ByteBuffer newBuf = ByteBuffer.allocate(bb.position() + data.length - length);
                for (int i=0; i<data.length; i++ ) {
                    if ( bb.position() != bb.capacity() ) {
                        bb.put(data[i]);
                    } else {
                        newBuf.put(data[i]);
                    }
                }
                writeBuffer(newBuf.array());
            } else {
                bb.put(data);
            }
        }

        return bb.array();
    }


    public String receive(String terminator) throws IOException
    {
        byte[] data;
        boolean done;
        String testStr;
        String output = "";
        int index;

        data = readBuffer();
        while (true) {
            output += new String(data);
            testStr = output;
            index = 0;
            done = false;
            // After a match, index is one past the match start. Example: "ab\n>x" with terminator
            // "\n>" matches at 2, so index is 3 and the result is substring(0, 4) = "ab\n>". The
            // leftover "x" is pushed back.
            while (!done && index < testStr.length() - terminator.length() + 1) {
                done = testStr.regionMatches(index, terminator, 0, terminator.length());
                index++;
            }

            if (done) {
                output = testStr.substring(0, index + terminator.length()-1);
                writeBuffer(testStr.substring(index + terminator.length() - 1).getBytes());
                return output;
            }

            data = read();
            // An empty read means no data yet, so it waits 100 ms before polling again, and an
            // interrupt becomes an InterruptedIOException.
            if (data.length == 0) {
                try { Thread.sleep(100); }
                catch (InterruptedException e) { throw new InterruptedIOException(); }
            }
        }
    }


    public String receive() throws IOException
    {
        // Returns pending bytes plus one read without waiting, so the result can be empty.
        byte[] bufData = readBuffer();
        String out = new String(bufData);
        byte[] data = read();
        return out + new String(data);
    }


    public String receive(String terminator, int timeoutMillis) throws IOException
    {
        long time = System.currentTimeMillis();
        byte[] data;
        boolean done;
        String testStr;
        String output = "";
        int index;

        data = readBuffer();
        while (true) {
            // The elapsed time is counted from the call's start and checked before each scan.
            if (System.currentTimeMillis() - time > timeoutMillis ) {
                throw new IOException("Timeout Reached");
            }
            output += new String(data);
            testStr = output;
            index = 0;
            done = false;
            while (!done && index < testStr.length() - terminator.length() + 1) {
                done = testStr.regionMatches(index, terminator, 0, terminator.length());
                index++;
            }

            if (done) {
                output = testStr.substring(0, index + terminator.length()-1);
                writeBuffer(testStr.substring(index + terminator.length() - 1).getBytes());
                return output;
            }

            data = read();
            if (data.length == 0) {
                try { Thread.sleep(100); }
                catch (InterruptedException e) { throw new InterruptedIOException(); }
            }
        }
    }


    public String receive(String terminator, String encoding) throws IOException
    {
        logger.warn("Only default encoding supported--using default encoding");
        return receive(terminator);
    }


    public void send(byte[] data) throws IOException
    {
        // Example: 10 bytes with messageSize 4 gives 10/4+1 = 3 blocks of 4, 4 and 10%4 = 2 bytes.
        int blocks = data.length/messageSize + 1;
        for (int i=0; i < blocks; i++) {
            byte[] blockData;
            if (i == blocks - 1) blockData = new byte[data.length % messageSize];
            else blockData = new byte[messageSize];
            for (int j=0; j < messageSize && i * messageSize + j < data.length; j++) {
                blockData[j] = data[i * messageSize + j];
            }

            fileChannel.write(ByteBuffer.wrap(blockData));
        }
    }


    public void send(String data) throws IOException
    {
        send(data.getBytes());
    }


    public void send(String data, String encoding) throws IOException
    {
        logger.warn("Only default encoding supported--using default encoding");
        send(data.getBytes());
    }


    private byte[] read() throws IOException
    {
        // A single channel read. The array holds exactly the bytes transferred, so it is empty
        // when nothing arrived or at end of stream.
        ByteBuffer bb = ByteBuffer.allocate(messageSize);
        fileChannel.read(bb);
        byte[] data = new byte[bb.position()];
        bb.flip();
        bb.get(data);
        return data;
    }


    private byte[] readBuffer()
    {
        byte[] out;
        // Hands over all pending bytes and leaves an empty array in their place.
        synchronized (readBuf) {
            out = readBuf;
            readBuf = new byte[] {};
        }
        return out;
    }


    private byte[] readBuffer(int length)
    {
        byte[] out;
        // Splits only when more than length bytes are pending; otherwise all pending bytes are
        // returned, which can be fewer than length.
        if (readBuf.length > length) {
            out = new byte[length];
            byte[] newBuf = new byte[readBuf.length - length];
            synchronized (readBuf) {
                for (int i=0; i<readBuf.length; i++) {
                    if (i < length) {
                        out[i] = readBuf[i];
                    } else {
                        newBuf[i - length] = readBuf[i];
                    }
                }
                readBuf = newBuf;
            }
        } else {
            out = readBuffer();
        }
        return out;
    }


    private void writeBuffer(byte[] data)
    {
        // Pushback requires an empty buffer. Each caller has emptied it through readBuffer earlier
        // in the same call.
        if (readBuf.length != 0) throw new IllegalStateException("Data already exists in buffer!");
        synchronized (readBuf) {
            readBuf = data;
        }
    }


    protected void finalize() throws Throwable
    {
        raf.close();
    }
}
