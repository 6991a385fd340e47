/*
 * Reads fixed-length byte blocks in sequence, either from a read-only memory mapping of a file
 * from a chosen offset to its end, or from a wrapped byte array. open() or wrap() must be called
 * before read() or remaining(). position tracks how far reading has advanced in the same units as
 * size, and read() refuses any request that would pass size. close() releases the file handles.
 */
package msc.loctracker.fieldservice.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a file through a memory mapped buffer
 */
public class MappedFileReader
{
    private String path = null;
    public long offset = 0;

    private FileInputStream stream = null;
    private FileChannel channel = null;
    private long size = 0;
    private ByteBuffer buffer = null;
    /**
     * Absolute position in the source. It starts at offset and advances by each read's length, so
     * it is compared against the full size rather than the mapped length.
     */
    private long position = 0;
    private int mark = 0;
    private int lastReadLength = 0;
    private File file = null;

    public MappedFileReader(String path)
    {
        this.path = path;
    }

    /**
     * Maps the bytes from offset to the end of the file, so buffer index 0 is file byte offset.
     * For a 100-byte file, open(40) maps 60 bytes and sets position to 40.
     */
    public final boolean open(long offset) throws IOException
    {
        file = new File(path);
        stream = new FileInputStream(file);
        channel = stream.getChannel();
        this.size = channel.size();
        this.buffer = channel.map(FileChannel.MapMode.READ_ONLY, offset, size - offset);
        this.offset = offset;
        this.position = offset;
        return true;
    }

    public final void wrap(byte[] data)
    {
        this.buffer = ByteBuffer.wrap(data);
        this.size = data.length;
        this.offset = 0;
        this.position = offset;
    }

    /**
     * Returns null, after printing a message, when fewer than the requested bytes remain. After
     * open(40) on a 100-byte file, read(60) succeeds since 40 + 60 <= 100, while read(61) returns
     * null and leaves the position unchanged.
     */
    final public byte[] read(int bytes)
    {
        byte[] data = null;
        if (position + bytes <= size)
        {
            data = new byte[bytes];
            buffer.get(data, 0, data.length);
            position += data.length;
            lastReadLength = data.length;
        }
        else
        {
            System.out.println("Invalid args passed");
        }
        return data;
    }

    final public int remaining()
    {
        return buffer.remaining();
    }

    final public void close()
    {
        try
        {
            if (channel != null)
            {
                channel.close();
                channel = null;
            }

            if (stream != null)
            {
                stream.close();
                stream = null;
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The mark is only stored and returned; read() neither sets nor uses it.
     */
    final public int getMark()
    {
        return mark;
    }

    final public void setMark(int mark)
    {
        this.mark = mark;
    }
}
