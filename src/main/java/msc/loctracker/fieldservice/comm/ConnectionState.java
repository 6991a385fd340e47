/*
 * Holds the state of one server connection, attached to its SelectionKey: the time of the last
 * read, bytes of an incomplete packet, at most one staged write, and a flag to close after the
 * next write.
 */
package msc.loctracker.fieldservice.comm;

import java.nio.channels.SelectionKey;

public class ConnectionState {
    /**
     * Stays 0 until the first read. The idle check treats 0 as "never timed out".
     */
    private long lastActivity;
    private boolean closeAfterWrite;
    private String sourceId = null;
    private byte[] readRemainder = null;
    private byte[] pendingWrite = null;
    private SelectionKey key = null;

    public boolean getCloseAfterWrite() {
        return closeAfterWrite;
    }

    public void setCloseAfterWrite(boolean closeAfterWrite) {
        this.closeAfterWrite = closeAfterWrite;
    }

    public byte[] getPendingWrite() {
        return pendingWrite;
    }

    public void setPendingWrite(byte[] pendingWrite) {
        this.pendingWrite = pendingWrite;
    }

    public byte[] getReadRemainder() {
        return readRemainder;
    }

    public void setReadRemainder(byte[] readRemainder) {
        this.readRemainder = readRemainder;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public SelectionKey getKey() {
        return key;
    }

    public void setKey(SelectionKey key) {
        this.key = key;
    }

    public String getSourceId() {
        return sourceId;
    }
}
