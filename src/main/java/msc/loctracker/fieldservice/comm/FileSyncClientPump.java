package msc.loctracker.fieldservice.comm;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs on its own thread. It connects to the update server over Wifi or mobile, logs in, and
 * downloads each queued FileEntry2 through a ".part" file in tempDir. Progress fields are volatile
 * so other threads can read them.
 */
public class FileSyncClientPump implements Runnable {
    public static final String TAG = "msc.loctracker.fieldservice.comm.ac";
    /**
     * The head of the queue is the file in progress. It is removed only when its download finishes
     * or its target file already exists.
     */
    public final ConcurrentLinkedQueue<FileEntry2> queue;
    private final String tempDir;
    private final String localDir;
    private final String wifiHost;
    private final int wifiPort;
    private final String mobileHost;
    private final int mobilePort;
    private final boolean allowMobile;
    private final boolean allowRoaming;
    private final boolean renameFiles;
    public FileDownloadState download;
    /**
     * Shared with sender. When no events are queued, run() waits on it for up to 100 ms.
     */
    private Object queueLock = null;
    private SocketConnectionHandler sender = null;
    private long connectDelayMillis = 15000;
    private long updateIntervalMillis = 0;
    /**
     * received counts bytes of the current file, including bytes resumed from a temp file. total
     * is set once, on the first request.
     */
    public volatile long received = 0;
    public volatile long total = 0;
    public volatile boolean sizeKnown = false;
    public volatile boolean running = true;
    public volatile boolean finished = false;
    public boolean wifi = false;
    public boolean mobile = true;
    public volatile String status = "Starting up";  // Status of update
    public volatile String errorMessage = null;
    private long totalPacketBytes = 0;
    private long bytesAtLastSample = 0;
    private long sampleStartMillis = 0;
    private int rateKbps = 0;
    private boolean connected = false;
    private boolean accepted = false;
    private Thread writerThread = null;
    private AsyncFileWriter writer = null;
    private Object writerLock = new Object();
    private CommService service;

    public FileSyncClientPump(
            SocketConnectionHandler socketPump,
            Object lockObject,
            CommService s,
            ArrayList<FileEntry2> files,
            boolean allowMobileUpdates,
            boolean allowUpdatesWhenRoaming,
            String tempDirectory,
            String localizationDirectory,
            String wifiHost,
            int wifiPort,
            String mobileHost,
            int mobilePort,
            boolean renameFiles
    ) {
        sender = socketPump;
        queueLock = lockObject;
        service = s;
        allowMobile = allowMobileUpdates;
        allowRoaming = allowUpdatesWhenRoaming;
        queue = new ConcurrentLinkedQueue<>(files);
        this.tempDir = tempDirectory;
        localDir = localizationDirectory;
        this.wifiHost = wifiHost;
        this.wifiPort = wifiPort;
        this.mobileHost = mobileHost;
        this.mobilePort = mobilePort;
        this.renameFiles = renameFiles;
    }

    /**
     * Only clears the flag. run() sees it on its next pass, after at most a 100 ms wait, and then
     * does its own teardown.
     */
    public synchronized void stop() {
        running = false;
    }

    private synchronized boolean isRunning() {
        return running;
    }

    /**
     * Thread that connects to the update server and downloads the queued files.
     */
    @Override
    public void run() {
        long currentTimeMillis;
        // Backdated so the first attempt comes about one second after start. With the default
        // 15000 ms delay, diff starts at 14000 and must exceed 15000.
        long lastConnectAttemptMillis = System.currentTimeMillis() - connectDelayMillis + 1000;
        ArrayList<ServerTcpEvent> events = new ArrayList<>(16);
        ServerTcpEvent connectionEvent;
        SocketChannel connection = null;
        DeviceConnStatus connStatus = null;

        // Refreshes the shared connectivity flag once before the loop reads it.
        if (!CommService.connected.get()) {
            service.updateConnectedState();
        }

        while (isRunning()) {
            // Wait for incoming system related events or timeout of 100 ms
            // This provides timer for retrying connection
            if (sender.events.isEmpty()) {
                synchronized (queueLock) {
                    try {
                        // Checked again inside the lock so an event queued after the outer check
                        // is not slept over. The wait is capped at 100 ms either way.
                        if (sender.events.isEmpty()) queueLock.wait(100);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }

            if (CommService.connected.get()) {
                // Check if this needs to be connected
                if (!connected) {
                    currentTimeMillis = System.currentTimeMillis();
                    long diff = currentTimeMillis - lastConnectAttemptMillis;
                    // The backoff is the larger of connectDelayMillis and updateIntervalMillis,
                    // capped at 30 minutes (1,800,000 ms). With the defaults it is 15000 ms.
                    long timeout = Math.min(Math.max(connectDelayMillis, updateIntervalMillis), 30 * 60 * 1000);

                    // Get configuration
                    connStatus = service.getConnStatus();
                    // Reconnect only after the backoff timeout has elapsed
                    if (connection == null && (diff > timeout) && connStatus != null) {
                        Log.e(TAG, "Trying to connect to update server");
                        // Stamped before the network checks, so a refused or skipped attempt also
                        // waits a full backoff.
                        lastConnectAttemptMillis = System.currentTimeMillis();

                        String host;
                        int port;

                        if (connStatus.isOnWifi) {
                            host = wifiHost;
                            port = wifiPort;
                            wifi = true;
                            this.mobile = false;
                            status = "Trying to connect via Wifi";
                            Log.e(TAG, "Going to connect to server via Wifi, " + host + ":" + port);
                        } else {
                            // Check if mobile networks are allowed at all
                            if (!allowMobile) {
                                status = "Connection via mobile network is not allowed for this update";
                                Log.e(TAG, "Connection via mobile network is not allowed for this update");
                                // continue skips event handling for this pass. Events stay queued
                                // and are handled next pass, because the fresh stamp blocks
                                // another attempt until the backoff elapses.
                                continue;
                            }

                            // Check if it is allowed to connect via mobile while roaming
                            if (connStatus.isRoaming && !allowRoaming) {
                                status = "Connection via roaming mobile network is not allowed for this update";
                                Log.e(TAG, "Connection via roaming mobile network is not allowed for this update");
                                continue;
                            }

                            host = mobileHost;
                            port = mobilePort;
                            if (connStatus.isRoaming) {
                                status = "Trying to connect via mobile (roaming)";
                                Log.e(TAG, "Going to connect to server via mobile (roam), " + host + ":" + port);
                            } else {
                                status = "Trying to connect via mobile";
                                Log.e(TAG, "Going to connect to server via mobile, " + host + ":" + port);
                            }

                            wifi = false;
                            this.mobile = true;
                        }

                        // An unset host skips the attempt; the backoff has already restarted
                        // above.
                        if (host == null || host.isEmpty()) {
                            continue;
                        }
                        // Returns null when opening or attaching fails. connection then stays
                        // null, so the next attempt waits for the backoff.
                        connection = connectSocket(new InetSocketAddress(host, port));
                    }
                }
            } else {
                //
                // CommService DiSCONNECTED
                // We should close (abort) any outstanding connections
                //
                if (connection != null) {
                    // Resets the same session state as the disconnect event. The rate counters are
                    // reset again on the next connect.
                    Log.e(TAG, "Going to cleanup connection by closing socket");
                    try {
                        connection.socket().close();
                    } catch (IOException e) {
                        Log.e(TAG, "Socket close failed: ", e);
                    }
                    connection = null;
                    connected = false;
                    accepted = false;
                    totalPacketBytes = 0;
                    sampleStartMillis = 0;
                    stopWriter();
                    download = null;
                    CommService.fileSyncEnabled.set(false);
                    service.broadcastSystemDownloadStatus();
                    status = "Tablet disconnected from mobile/Wifi";
                }
            }

            //
            // Process events
            //
            // Move elements to a new list before we enter processing
            events.clear();
            connectionEvent = null;
            // Drains into a local list so this pass works on a snapshot. Events that arrive
            // meanwhile are handled on the next pass.
            while ((connectionEvent = sender.events.poll()) != null) {
                events.add(connectionEvent);
            }

            for (final ServerTcpEvent event : events) {
                switch (event.getType()) {
                    case connect: {
                        // A failed connect (null remote ip) clears connection so another attempt
                        // can run after the backoff.
                        if (!onConnected(connStatus, event.getRemoteIp())) connection = null;
                        sampleStartMillis = System.currentTimeMillis();
                        totalPacketBytes = bytesAtLastSample = 0;
                        break;
                    }

                    case packet: {
                        // Handle packet
                        dispatchPacket(event.getConnId(), event.getPayload());

                        // Consider if we should calculate a new sample
                        totalPacketBytes += event.getPayload().length;
                        currentTimeMillis = System.currentTimeMillis();
                        long timeDelta = currentTimeMillis - sampleStartMillis;
                        // A new rate sample is taken only after more than 2 s. rateKbps holds
                        // kilobytes per second: 512000 bytes over 2500 ms gives 512000 / 2500 *
                        // 1000 / 1024 = 200.
                        if (timeDelta > 2000) {
                            long bytesDelta = totalPacketBytes - bytesAtLastSample;
                            double kbytes = bytesDelta * 1.0 / timeDelta * 1000 / 1024;
                            rateKbps = (int) Math.round(kbytes);

                            bytesAtLastSample = totalPacketBytes;
                            sampleStartMillis = currentTimeMillis;

                            // Publish this down to the service
                            CommService.errorCount.set(rateKbps);
                            CommService.lastUpdateTime.set(CommService.lastUpdateTime.get() + (int) bytesDelta);
                            service.broadcastSystemDownloadStatus();
                        }
                        break;
                    }

                    case disconnect:
                    {
                        Log.i(TAG, "FileSync session disconnected");
                        // Clears connection so the connect branch can retry after the backoff. The
                        // queue head stays, so the next session resumes from the temp file length.
                        connection = null;
                        connected = false;
                        accepted = false;
                        totalPacketBytes = 0;
                        sampleStartMillis = 0;
                        bytesAtLastSample = 0;
                        stopWriter();
                        download = null;
                        CommService.fileSyncEnabled.set(false);
                        status = "Tablet disconnected from update server";
                        service.broadcastSystemDownloadStatus();

                        break;
                    }
                }
            }

            // Ensure we are connected and accepted by the server
            if (!connected || !accepted) continue;

            // Reached only when connected and accepted. An empty queue at this point ends the loop
            // with finished set.
            if (queue.size() > 0) {
                // download stays non-null from the request until the file completes or its slot is
                // cleared, so only one request is outstanding at a time.
                if (download == null) {

                    // Make sure we have a fresh descriptor from the queue to process
                    FileEntry2 entry = queue.peek();

                    // The entry was only peeked, so it stays queued until the file is done.
                    download = new FileDownloadState();
                    download.remoteName = entry.path;  // Setup remote (server) filename
                    download.transferType = 2;
                    download.tempDir = tempDir;
                    download.startMillis = System.currentTimeMillis();

                    // Setup full local filename
                    download.localPath = localDir + download.remoteName;
                    download.blocks = new ArrayList<>();

                    // See if target file already exists
                    File targetFile = new File(download.localPath);
                    // The temp name uses only the last path part plus ".part". localPath is a
                    // plain concatenation of localDir and remoteName, so one of them must supply
                    // the separator.
                    String uniqueName = download.tempDir + File.separator + targetFile.getName() + ".part";
                    String tempName = targetFile.getName();
                    // An existing target counts as done and is never downloaded again. Its entry
                    // is dropped and the next pass takes the next one.
                    if (targetFile.exists()) {
                        // Already downloaded. Skip!
                        queue.poll();
                        continue;
                    }

                    File temp = new File(uniqueName);

                    // Test if FILE with such name exists, if not, create it
                    if (!temp.exists()) {
                        try {
                            // If createNewFile throws, run() leaves the loop and tears down.
                            temp.createNewFile();
                        } catch (IOException e) {
                            // Bail out
                            Log.i(TAG, "IO exception while creating temp file for download!");
                            errorMessage = "File download I/O error while creating temp file";
                            running = false;
                            continue;
                        }
                    }

                    download.tempFile = temp;

                    // A temp file left by an interrupted download lets us resume from its length
                    if (temp.length() > 0) {
                        // The temp file length becomes the resume offset sent to the server. A new
                        // or empty file starts at 0.
                        download.bytesWritten = temp.length();
                    }

                    received = download.bytesWritten;

                    // Build list to calculate total expected size
                    if (total == 0) {
                        // Computed once, on the first request: the sum of all queued sizes minus
                        // bytes already in the temp file. Sizes 100, 200 and 300 with 50 bytes on
                        // disk give a total of 550.
                        for (FileEntry2 e : queue) {
                            total += e.size;
                        }
                        total -= received;
                        sizeKnown = true;
                    }

                    // The request carries the resume offset. String.getBytes() encodes the name in
                    // the platform default charset.
                    byte[] request = PacketCodec.buildIdPacket(
                            (byte) 2,
                            download.remoteName.getBytes(),
                            download.bytesWritten,
                            (byte) 0x00
                    );

                    request = PacketCodec.buildPacketTypeNine(
                            request,
                            false
                    );

                    sender.sendWithFlag(request, false);
                }
            } else {
                finished = true;
                running = false;
            }
        }

        // We need to disconnect from update server - if socket gets closed all work really stops
        // Stop the socket handler and the file writer
        if ((connection != null) && (connection.isConnected())) {
            // Closing the socket after the loop is what stops the transfer. sender and the writer
            // are stopped after the final status broadcast.
            try {
                connection.close();
            } catch (IOException e) {
                // do nothing
            }
        }

        service.broadcastSystemDownloadStatus();

        sender.stop();
        stopWriter();

        // Log status
        Log.i(TAG, "TabletFileSyncClientEventPump tear down complete");
    }

    /**
     * Done is total minus the sizes still queued, plus received. With total 550, a queue of 600
     * and 50 resumed bytes this is 0. After the first file it is 550 - 500 + 0 = 50.
     */
    public final long getBytesDone() {
        long downloaded = 0;
        for (FileEntry2 e : queue) {
            downloaded += e.size;
        }

        return (total - downloaded + received);
    }

    /**
     * Helper method that creates outgoing socket and try to connect with asynchronous API
     * On successful connection, socket gets assigned into Server handler for asynchronous read handling
     */
    private SocketChannel connectSocket(InetSocketAddress inetSocketAddress
    ) {
        // The non-blocking connect returns before the connection completes, and the channel is
        // handed to sender while still pending. Returns null on any failure; a channel sender
        // refuses is closed here.
        SocketChannel newSocket = null;
        try {
            newSocket = SocketChannel.open();
            newSocket.configureBlocking(false);
            newSocket.connect(inetSocketAddress);
            if (sender.attachChannel(newSocket)) {
                return newSocket;
            }
            // Handler did not take the channel, close it
            try {
                newSocket.close();
            } catch (IOException ex) {
            }
            return null;
        } catch (IOException e) {
            // We were supposedly connected, but socket connect gave exception, log and abort
            Log.e(TAG, "We were supposedly connected, but socket connect failed due to: " + e.getMessage());
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (IOException ex) {
                }
                newSocket = null;
            }
        }

        return newSocket;
    }

    /**
     * Unencrypted packets are entry responses and data-flag packets carry transfers. Anything else
     * gets the same empty flagged send the entry handler uses to close the connection.
     */
    private void dispatchPacket(String connID, byte[] packet) {
        // Classify packet: entry response or transfer data
        if (PacketCodec.isUnencrypted(packet)) {
            handleEntryResponse(connID, packet);
        } else if (PacketCodec.hasDataFlag(packet)) {
            handlePlainPacket(connID, packet);
        } else {
            Log.e(TAG, "Nonsense packet from FileSync server"
            );

            sender.sendWithFlag(new byte[0], true);
        }
    }

    private void handlePlainPacket(String connID, byte[] packet) {
        byte[] data = PacketCodec.unwrapPacket(packet, false);
        // The compression flag is read from the outer packet. Null or empty payloads are dropped.
        boolean isCompressed = PacketCodec.hasExtendedFlag(packet);
        if (data != null && data.length > 0) {
            if (PacketCodec.isTypeNineToFifteen(data)) {
                handleTransferPacket(connID, data, isCompressed);
            }
        }
    }

    private void handleTransferPacket(String connID, byte[] packet, boolean isCompressed) {
        // The type is the first byte, read unsigned. The second byte is the stream slot, and only
        // slot 2 is handled.
        int type = packet[0] & 0xff;
        byte streamSlot = packet[1];

        String errorMsg = null;

        if (streamSlot != 2) {
            Log.e(TAG, "Not yet supported transfer slot asked!!");
            return;
        }

        // Types 10, 11, 12 and 14 dereference download. Without an active download only 9, 13 and
        // 15 get through, and those reach default and are ignored.
        if (download == null
                && type != 9
                && type != 13
                && type != 15
        ) {
            Log.e(TAG, "Tablet server sent FileTransferContent packet but we are not currently requesting any data in slot: " + streamSlot);
            return;
        }

        byte[] response;
        ArrayList<byte[]> blocks;

        switch (type) {
            case 10:
                FileRequestResponse in = PacketCodec.parseFileRequestResponse(packet);
                boolean fatalError = false;

                if (in != null) {
                    if (in.streamSlot == 2) {

                        switch (in.responseCode) {
                            case 0: {
                                // Process this offset data and setup value in "download"
                                download.serverOffset = in.fileLength;
                                download.lastUpdateMillis = System.currentTimeMillis();

                                // Create instance of AsyncFileWriter and start it as separate thread
                                stopWriter();
                                // Any earlier writer was stopped first, so at most one writer
                                // thread writes the temp file.
                                writer = new AsyncFileWriter(download.tempFile, writerLock);
                                writerThread = new Thread(writer, "FileAsyncOutputThread");

                                writerThread.start();
                                break;
                            }
                            case 1: {
                                Log.i(TAG, "FileRequestResponse processing error");
                                fatalError = true;
                                clearTransferSlot(in.streamSlot);
                                break;
                            }
                            case 2: {
                                Log.i(TAG, "No file with such ID!");
                                fatalError = true;
                                clearTransferSlot(in.streamSlot);
                                break;
                            }
                            case 3: {
                                Log.i(TAG, "IO error: " + in.exceptionDetails);
                                // Check for special fault: size mismatch
                                if (in.exceptionDetails.contains("Negative size")) {
                                    // Temp file is longer than the file on the server, delete it
                                    Log.i(TAG, "Special case of longer temp file on disk than on server???");
                                    // Deleting the temp file and clearing the slot, without
                                    // marking the error fatal, makes run() request the file again.
                                    // The recreated empty temp file gives offset 0.
                                    download.tempFile.delete();

                                    // Clear slot to force new request & download restart
                                    clearTransferSlot(in.streamSlot);
                                } else {
                                    fatalError = true;
                                    clearTransferSlot(in.streamSlot);
                                }
                                break;
                            }
                            default: {
                                Log.i(TAG, "Unknown FileRequestResponse responseCode: " + connID);
                                fatalError = true;
                                clearTransferSlot(in.streamSlot);
                                break;
                            }
                        }

                        // running = false ends run() after this pass, and the empty flagged send
                        // closes the connection.
                        if (fatalError) {
                            // Stop this pump and close the connection
                            running = false;
                            errorMessage = "File download, server error: "
                            ;
                            byte[] msg = new byte[0];
                            sender.sendWithFlag(msg, true);
                        }
                    }
                } else {
                    // Do nothing, log fact
                    Log.e(TAG, "File transfer response from server is unparseable "
                    );
                }

                break;

            case 11:
                // Middle blocks are only buffered in memory; nothing is written or acknowledged
                // until a type 12 or 14 block arrives. A block is accepted only if its length
                // field equals nextBlockNr; any other block is logged and dropped.
                FileSyncPacket block = PacketCodec.parseFileBlock(packet);

                // Now, check given block against expected next block value
                if (download.nextBlockNr == block.length) {
                    // Add this data to blocks
                    download.nextBlockNr++;
                    download.blocks.add(block.payload);
                    received += block.payload.length;
                } else {
                    // Do not add this data
                    Log.e(TAG, "Server sent FileTransferBlock that is not expected blockNR: " + block.length + "!= " + download.nextBlockNr);
                }

                break;

            case 12:
                // Type 12 ends a group. All buffered blocks go to the writer, decompressed as one
                // joined stream when compressed. Then the buffer and nextBlockNr reset and an ack
                // is sent.
                block = PacketCodec.parseFileBlock(packet);

                // Now, check given block against expected next block value
                if (download.nextBlockNr == block.length) {
                    blocks = null;

                    // Add this data to blocks
                    download.blocks.add(block.payload);
                    received += block.payload.length;

                    // Flush data to file
                    if (download.transferType == 2) {
                        // Check if we have got fileBlock with compression flag
                        if (isCompressed) {
                            byte[] export = PacketCodec.decompress(PacketCodec.concatenate(download.blocks));
                            blocks = new ArrayList<>();
                            blocks.add(export);
                        } else {
                            // Join this packet to blocks
                            blocks = new ArrayList<>();
                            blocks.addAll(download.blocks);
                        }
                    }

                    // Queue the data for the writer
                    if (blocks != null) {
                        // A non-null result is treated as a write error below, after the ack has
                        // gone out.
                        errorMsg = writer.enqueueData(blocks, false);
                    }

                    // Clear this list, clear nextBlockNr
                    download.blocks.clear();
                    // Block numbers restart at 0 for each group.
                    download.nextBlockNr = 0;

                    response = PacketCodec.buildAckPacket(
                            block.type, (byte) block.length, 0, download.complete);

                    response = PacketCodec.buildPacketTypeNine(
                            response,
                            false
                    );

                    sender.send(response);

                    // An i/o error from the file writer (e.g. no disk space) resets the current connection
                    if (errorMsg != null) {
                        Log.e(TAG, "File download encountered file I/O error while writing current block: " + errorMsg);
                        errorMessage = "File download I/O error, maybe out of disk space?"
                        ;
                        running = false;
                        sender.sendWithFlag(new byte[1], true);
                        return;
                    }
                } else {
                    // Do not add this data
                    Log.e(TAG, "Server sent FileTransferBlock that is not expected blockNR: " + block.length + "!= " + download.nextBlockNr);
                }

                break;

            case 14:
                // Type 14 is the last block. The remaining data is flushed, the writer is drained
                // and stopped, and the temp file is moved into place.
                block = PacketCodec.parseFileBlock(packet);

                // Now, check given block against expected next block value
                if (download.nextBlockNr == block.length) {
                    blocks = null;

                    // Add this data to blocks
                    download.blocks.add(block.payload);
                    received += block.payload.length;

                    boolean finalOK = true;
                    if (download.transferType == 2) {
                        // Check if we have got fileBlock with compression flag
                        if (isCompressed) {
                            byte[] export = PacketCodec.decompress(PacketCodec.concatenate(download.blocks));
                            blocks = new ArrayList<>();
                            blocks.add(export);
                        } else {
                            // Join this packet to blocks
                            blocks = new ArrayList<>();
                            blocks.addAll(download.blocks);
                        }

                        // Queue the last data for the writer
                        writer.enqueueData(blocks, true);

                        // Now, STOP writer and wait until it stops buffering
                        errorMsg = stopWriter();

                        // An i/o error from the file writer (e.g. no disk space) resets the current connection
                        if (errorMsg != null) {
                            Log.e(TAG, "File download encountered file I/O error while writing current block: " + errorMsg);
                            running = false;
                            errorMessage = "File download I/O error, maybe out of disk space?"
                            ;
                            sender.sendWithFlag(new byte[1], true);
                            return;
                        }

                        // The move to localPath happens only when renameFiles is false. Otherwise
                        // the data stays in the temp file.
                        if (!renameFiles) {
                            // Move the temp file to its local path
                            File localFile;
                            try {
                                localFile = new File(download.localPath);

                                // If new "local" file - mkdir() parent folders to make rename work
                                if (!localFile.getParentFile().exists()) {
                                    // If mkdirs fails, finalOK becomes false and the move is
                                    // skipped.
                                    finalOK = localFile.getParentFile().mkdirs();
                                }

                                if (finalOK) {
                                    // Delete original file, if it exists
                                    if (localFile.exists()) localFile.delete();

                                    // Move & rename entry to target
                                    finalOK = PacketCodec.renameFile(download.tempFile, localFile);
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Error while renaming file: " + download.tempFile + " => " + download.localPath);
                                finalOK = false;
                            }
                        }
                    } else {
                        // Other transfer types never complete here, so the entry stays queued.
                        finalOK = false;
                    }


                    // Clear this list
                    download.blocks.clear();

                    // Send final ACK
                    byte[] data = PacketCodec.buildType15Packet(
                            block.type, (byte) block.length);

                    data = PacketCodec.buildPacketTypeNine(
                            data, false);
                    // The final ack is sent whether or not the move succeeded.
                    sender.send(data);

                    // On failure, the queue head is kept and the pump stops and closes the
                    // connection.
                    if (finalOK) {
                        // Clear file download request structure, remove entry from queue
                        // Reset received so the next file starts its progress at zero
                        download = null;
                        queue.poll();
                        received = 0;
                    } else {
                        Log.e(TAG, "File download could not move temp file: " + download.tempFile + " => " + download.localPath);
                        running = false;
                        errorMessage = "File download I/O error while moving file";
                        sender.sendWithFlag(new byte[1], true);
                    }
                } else {
                    // Do not add this data
                    Log.e(TAG, "[" + connID + "] sent FileTransferBlockEOFPacket that is not expected blockNR: " + block.length + "!= " + download.nextBlockNr);
                }

                break;

            default:
                break;
        }

    }

    /**
     * Stops the writer and waits: 5 s, then up to 25 s more if blocks are still queued, so 30 s at
     * most. Returns the writer's error message or null. The fields are cleared, so a second call
     * returns null at once.
     */
    private String stopWriter() {
        // Stop writer if it is running
        if (writer != null) writer.stop();

        String result = null;
        try {
            // Join thread
            if (writerThread != null) {
                // Wait for five seconds
                writerThread.join(5000);

                // Now, check if we still have pending blocks, wait up to 25 more seconds
                if (!writer.isQueueEmpty()) {
                    writerThread.join(25000);
                }
            }
        } catch (Exception e) {
            // Writer error is still taken below
        } finally {
            // Test for writer
            if (writer != null) {
                result = writer.errorMessage;
            }
            writer = null;
            writerThread = null;
        }
        return result;
    }

    /**
     * Clearing download makes run() request the queue head again on its next pass, unless running
     * was also cleared.
     */
    private void clearTransferSlot(int streamSlot) {
        switch (streamSlot) {
            case 2:
                download = null;
                break;

            default:
                Log.i(TAG, "Clearing unsupported transfer slot??? streamSlot: " + streamSlot);
                break;
        }
    }

    /**
     * Any code other than 1, or an unparseable response, closes the connection. accepted gates
     * every file request in run().
     */
    private void handleEntryResponse(String connID, byte[] packet) {
        byte[] data = PacketCodec.unwrapPacket(packet, true);
        if (data != null) {
            EntryResponse response = PacketCodec.parseStatusResponse(data);
            if (response != null) {
                if (response.responseCode == 1) {
                    accepted = true;
                    Log.i(TAG, "Server has accepted us");
                } else {
                    accepted = false;
                    Log.i(TAG, "Server is not accepting us");
                    // Close connection
                    sender.sendWithFlag(new byte[]{}, true);
                }
            } else {
                // It is unparseable, OR there isn't entry
                Log.i(TAG, "Nonsense entry response");
                // Close connection
                sender.sendWithFlag(new byte[]{}, true);
            }
        } else {
            // Client error: this is NON-SENSE packet
            Log.i(TAG, "Nonsense entry response");
            // Close connection
            sender.sendWithFlag(new byte[]{}, true);
        }
    }

    /**
     * Sends the entry request built from the device connection status once the socket is connected.
     *
     * @param connStatus - device id and WiFi/Mobile and MCC
     * @param ip     - remote ip of the connection, null if connecting failed
     * @return success/failure
     */
    private boolean onConnected(DeviceConnStatus connStatus, String ip) {
        // ip is null when the socket failed. connected and fileSyncEnabled then stay false.
        if (ip != null) {
            byte[] msg;
            Log.i(TAG, "Socket connected to server, going to ask for entry");
            msg = PacketCodec.buildPacketTypeEight(
                    PacketCodec.buildLoginPacket(
                            connStatus.deviceId,
                            null,
                            null,
                            connStatus
                    ),
                    false
            );
            sender.send(msg);
            // connected is set as soon as the entry request is sent, but file requests also wait
            // for accepted.
            connected = true;
            status = "Connected to update server";
            CommService.fileSyncEnabled.set(true);
            service.broadcastSystemDownloadStatus();
            return true;
        }

        status = "Tablet connection to update server failed";
        connected = false;
        CommService.fileSyncEnabled.set(false);
        service.broadcastSystemDownloadStatus();
        return false;
    }

}
