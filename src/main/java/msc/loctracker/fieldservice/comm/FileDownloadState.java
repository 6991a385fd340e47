package msc.loctracker.fieldservice.comm;

import java.io.File;
import java.util.ArrayList;

/**
 * Per-file download state. blocks holds the blocks received since the last flush. bytesWritten is
 * the resume offset taken from the temp file length.
 */
public class FileDownloadState {
    public long lastUpdateMillis;   // Time the server accepted the file request
    public long startMillis;
    public long lastSize;
    public String tempDir;          // Temporary directory
    public String localPath;        // Local absolute path where to store this given file
    public int transferType;        // Possible value of transferTypes
    public File tempFile;           // Temp file handle
    public long bytesWritten;       // Written file bytes at given time
    public long serverOffset;       // Server's offset of current download
    public String remoteName;       // Name of remote file
    public ArrayList<byte[]> blocks;
    public ArrayList<byte[]> pendingBlocks;
    public int nextBlockNr;         // Next expected block number
    public byte flags;
    public boolean complete;
    public String checksum;
    public UploadEntry options;
}
