/*
 * Per-file record for a transfer: name, size, block counter, encryption and compression flags, the
 * open reader, buffer size and upload options.
 */
package msc.loctracker.fieldservice.comm;

import java.io.File;

public class FileTransferState {
    public byte slot;
    public String name;
    public File file;
    public long size;
    public int blockNumber;
    public boolean encrypted;
    public boolean compressed;
    public MappedFileReader stream;
    public int bufferSize = 2048;
    public int transferType;
    public String hash;
    public UploadEntry options;

    /**
     * Closes the reader, so stream must be set before this is called.
     */
    public final void release() {
        this.stream.close();
    }
}
