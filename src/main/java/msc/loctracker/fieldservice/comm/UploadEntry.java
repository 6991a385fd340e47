package msc.loctracker.fieldservice.comm;

import java.util.ArrayList;

/**
 * Upload bookkeeping for one file: part strings plus uploaded and failed flags.
 */
public class UploadEntry
{
    String name;
    String path;
    boolean uploaded;
    long size;
    ArrayList<String> parts;

    boolean failed;
    /**
     * Result action of an RPC call, under which CommService.broadcastData sends its reply.
     */
    String action;
}
