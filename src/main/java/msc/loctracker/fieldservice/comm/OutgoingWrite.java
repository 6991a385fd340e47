package msc.loctracker.fieldservice.comm;

/**
 * One queued write of a socket handler.
 */
public class OutgoingWrite {
    private final byte[] data;
    private final boolean closeAfterWrite;

    /**
     * connId names the target connection; each handler has a single connection, so callers pass
     * null and it is not kept.
     */
    public OutgoingWrite(String connId, byte[] data, boolean closeAfterWrite) {
        this.data = data;
        this.closeAfterWrite = closeAfterWrite;
    }

    public byte[] getData() {
        return data;
    }

    public boolean getCloseAfterWrite() {
        return closeAfterWrite;
    }
}
