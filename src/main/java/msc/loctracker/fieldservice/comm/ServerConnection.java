/*
 * Runs the device's side of the link: run loops on one thread, drains the events the handler has
 * queued into onConnect, onDisconnect and onPacket, and then calls tick to reconnect, send calls,
 * start downloads and send the periodic status. The steps go in this order: connect opens a
 * non-blocking channel, the handler reports a connect event with the remote ip, onConnect sends
 * the login, and an unencrypted verdict packet sets serverAccepted. Only after that does tick send
 * anything queued. The private state (channel, replies, downloads, download) is touched only by
 * private methods reached from run. Other threads reach the loop only through the concurrent calls
 * queue, the volatile flags and poke.
 */
package msc.loctracker.fieldservice.comm;

import android.content.Intent;
import android.util.Log;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.upload.UploadItemLookup;

/**
 * The session with the back end over the main link, run on its own thread. It connects through
 * handler, logs in, and then sends queued RPC calls, status and download requests, and dispatches
 * what the server sends to CommService. It waits on lock, which handler and CommService notify.
 *
 * Data packets carry, besides the file transfer types of PacketCodec:
 * 1 RPC call [1][id:2][last][chunk] (the chunks join to RemoteCallEncoder's record of the payload),
 * 2 RPC reply [2][id:2][last][chunk] (the chunks join to what PacketCodec.decode reads),
 * 3 text command, 4 device status (PacketHeader), 5 trigger [5][code], 6 ack, 7 keepalive,
 * 8 license text. Downloads use slot 2; an upload is asked for by the server with a type 9 request
 * naming the UploadItem and answered in the slot of the request.
 */
public class ServerConnection implements Runnable {
    public static final String TAG = ServerConnection.class.getCanonicalName();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long RETRY_MS = 15 * 1000;
    // The server answers each status with a keepalive, and the handler drops the link after 366 s
    // without a read.
    private static final long STATUS_MS = 5 * 60 * 1000;
    /**
     * Size of each RPC chunk and each upload block; a 9000-byte call record goes out as type 1
     * packets of 4000, 4000 and 1000 bytes.
     */
    private static final int CHUNK = 4000;

    /**
     * Set only by a verdict with code 1 and cleared on disconnect; tick sends calls, downloads and
     * status only while it holds.
     */
    public volatile boolean serverAccepted = false;
    public volatile boolean suspended = false;
    public volatile boolean rejectedByServer = false;
    /**
     * Both are set from the link type at each connect attempt; mobile decides whether a failed
     * connect runs the APN check.
     */
    public volatile boolean wifi = false;
    public volatile boolean mobile = false;

    private final ClientConnHandler handler;
    private final Object lock;
    private final CommService service;
    /**
     * Concurrent because addRpcCall may run on any thread; calls queued before acceptance wait
     * here until tick drains them.
     */
    private final ConcurrentLinkedQueue<UploadEntry> calls = new ConcurrentLinkedQueue<>();
    /**
     * Maps a call id to its reply state; only options (the call) and blocks of FileDownloadState
     * are used for replies.
     */
    private final HashMap<Integer, FileDownloadState> replies = new HashMap<>();
    private final List<DownloadItem> downloads = new ArrayList<>();
    /**
     * The single download in flight; while it is null, download packets are dropped and tick may
     * start the next item.
     */
    private FileDownloadState download = null;
    private DeviceConnStatus connStatus = null;
    /**
     * Non-null from a connect attempt until a disconnect or failed-connect event, and it blocks
     * new attempts meanwhile.
     */
    private SocketChannel channel = null;
    private volatile boolean connected = false;
    /**
     * Guarded by lock; it lets the loop skip its wait when a notify came while the loop was busy
     * rather than waiting.
     */
    private boolean poked = false;
    /**
     * Starts at minus the retry interval so the first tick may connect at once.
     */
    private long lastAttempt = -RETRY_MS;
    private volatile long lastStatus = 0;
    private int nextCallId = 0;

    public ServerConnection(ClientConnHandler handler, Object lock, CommService service) {
        this.handler = handler;
        this.lock = lock;
        this.service = service;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Queues an RPC call: payload is {path} or {path, body}; the reply is broadcast under
     * resultAction. category only names the call in the log.
     */
    public void addRpcCall(String[] payload, String resultAction, String category) {
        UploadEntry call = new UploadEntry();
        call.parts = new ArrayList<>(Arrays.asList(payload));
        call.action = resultAction;
        call.name = category;
        calls.add(call);
        poke();
    }

    /**
     * Pushes what is pending: the app's own updates and the queued downloads.
     */
    public void requestSyncJob() {
        service.triggerPushAllUpdates();
        CommService.syncEnabled.set(true);
        poke();
    }

    public void sendStatus(boolean terse) {
        if (connected) {
            send((byte) 4, service.collectDeviceStatus(terse).toBytes());
            lastStatus = System.currentTimeMillis();
        }
    }

    public void sendAck() {
        send((byte) 6, new byte[0]);
    }

    public void sendRaw(byte[] data) {
        handler.sendPacket(data);
    }

    private void send(byte type, byte[] payload) {
        handler.sendPacket(PacketCodec.encodePacket(PacketCodec.buildPacket(type, payload), false));
    }

    private void poke() {
        synchronized (lock) {
            poked = true;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        Log.i(TAG, "starting");
        CommService.running.set(true);
        while (!CommService.stopRequested.get()) {
            synchronized (lock) {
                try {
                    // Waits only when nothing is queued and nobody poked; the 1 s timeout keeps
                    // tick running so retry and status timers advance with no events.
                    if (handler.outgoing.isEmpty() && !poked) lock.wait(1000);
                } catch (InterruptedException e) {
                    // go on
                }
                poked = false;
            }
            ServerTcpEvent event;
            // All queued events are handled before tick, so a disconnect has reset the state
            // before tick tries to send on the link.
            while ((event = handler.outgoing.poll()) != null) {
                switch (event.getType()) {
                    case connect:
                        onConnect(event.getRemoteIp());
                        break;
                    case disconnect:
                        onDisconnect();
                        break;
                    case packet:
                        onPacket(event.getPayload());
                        break;
                }
            }
            tick();
        }
        // the app is being replaced: the link goes down for good
        try {
            if (channel != null) channel.close();
        } catch (IOException ignored) {
        }
        CommService.running.set(false);
        Log.i(TAG, "stopped");
    }

    private void tick() {
        long now = System.currentTimeMillis();
        if (channel == null) {
            // The connected flag is refreshed only while it is false; a connect is tried at most
            // once per retry interval.
            if (!CommService.connected.get()) service.updateConnectedState();
            if (CommService.connected.get() && now - lastAttempt > RETRY_MS) connect();
        } else if (serverAccepted) {
            UploadEntry call;
            while ((call = calls.poll()) != null) sendCall(call);
            // The DAO is read only when nothing is pending, and getAndSet clears the flag, so each
            // sync request reloads the in-progress downloads once.
            if (download == null && downloads.isEmpty() && CommService.syncEnabled.getAndSet(false)) {
                downloads.addAll(DownloadItemDao.findInProgressDownloads());
            }
            // Downloads run one at a time in list order; the next starts after finishDownload
            // clears download.
            if (download == null && !downloads.isEmpty()) requestDownload(downloads.remove(0));
            // Status goes out when five minutes have passed since the last one, the login
            // included.
            if (now - lastStatus > STATUS_MS) sendStatus(false);
        }
        service.releaseWakeLockIfExpired();
    }

    private void connect() {
        // Stamped first, so even the early return on a missing status waits a full retry interval
        // before the next try.
        lastAttempt = System.currentTimeMillis();
        connStatus = service.getConnStatus();
        if (connStatus == null) return;
        wifi = connStatus.isOnWifi;
        mobile = !connStatus.isOnWifi;
        SocketChannel newChannel = null;
        try {
            newChannel = SocketChannel.open();
            // Non-blocking, so connect returns at once; the handler finishes the connect and
            // reports it as a connect event, with a null ip on failure.
            newChannel.configureBlocking(false);
            newChannel.connect(new InetSocketAddress(ApplicationContextHandler.getServerHost(connStatus), ApplicationContextHandler.getServerPort()));
            // If the handler does not take the channel, it is closed here and channel stays null,
            // so tick retries after the interval.
            if (handler.attachChannel(newChannel)) {
                channel = newChannel;
            } else {
                newChannel.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Connect failed: " + e.getMessage());
            try {
                if (newChannel != null) newChannel.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A null ip is a failed connect. Otherwise the login goes out with the device status and info.
     */
    private void onConnect(String ip) {
        if (ip == null) {
            // Clearing channel lets tick try again once the retry interval has passed.
            channel = null;
            if (mobile) service.checkApnAndReport();
            return;
        }
        connected = true;
        byte[] login = PacketCodec.buildLoginPacket(connStatus.deviceId, service.collectDeviceStatus(false).toBytes(),
                service.buildDeviceInfo(), connStatus);
        handler.sendPacket(PacketCodec.buildPacketTypeEight(login, false));
        // The login already carries a full status, so the five-minute status timer starts here.
        lastStatus = System.currentTimeMillis();
        service.broadcastConnectionStatus();
    }

    /**
     * Calls in flight lose their replies; queued downloads are looked up again after the next
     * login.
     */
    private void onDisconnect() {
        // lastAttempt set to now makes the next connect wait the retry interval; syncEnabled set
        // to true reloads the downloads after the next acceptance.
        channel = null;
        connected = false;
        serverAccepted = false;
        suspended = false;
        lastAttempt = System.currentTimeMillis();
        replies.clear();
        downloads.clear();
        download = null;
        CommService.syncEnabled.set(true);
        service.broadcastConnectionStatus();
    }

    private void onPacket(byte[] packet) {
        // Unencrypted packets carry only the server's verdict: code 1 accepted, 2 rejected, 3
        // suspended; a verdict that cannot be parsed counts as 0 and clears all three flags.
        if (PacketCodec.isUnencrypted(packet)) {
            EntryResponse verdict = PacketCodec.parseStatusResponse(PacketCodec.unwrapPacket(packet, true));
            int code = verdict == null ? 0 : verdict.responseCode;
            serverAccepted = code == 1;
            rejectedByServer = code == 2;
            suspended = code == 3;
            // an accepting verdict carries the server's clock
            if (serverAccepted && !verdict.message.isEmpty()) ApplicationContextHandler.setServerTime(Long.parseLong(verdict.message));
            Log.i(TAG, "Server verdict: " + code);
            service.broadcastConnectionStatus();
            return;
        }
        byte[] data = PacketCodec.unwrapPacket(packet, false);
        // Empty payloads are dropped before data[0] is read.
        if (data == null || data.length == 0) return;
        switch (data[0]) {
            case 2:
                onReply(data);
                break;
            case 3:
                service.executeStringCommand(new String(data, 1, data.length - 1, UTF8));
                break;
            case 5:
                onTrigger(data[1]);
                break;
            case 8:
                service.handleFileRequest(new String(data, 1, data.length - 1, UTF8));
                break;
            case 9:
                upload(data);
                break;
            case 21:
                service.installPackage(new String(data, 1, data.length - 1, UTF8));
                break;
            case 22:
                service.uninstallPackage(new String(data, 1, data.length - 1, UTF8));
                break;
            case 23:
                service.forwardToAppHandler(new String(data, 1, data.length - 1, UTF8));
                break;
            case 24:
                service.startFileSync(parseFileSyncJob(new String(data, 1, data.length - 1, UTF8)));
                break;
            case 10:
            case 11:
            case 12:
            case 14:
                // Only slot 2 belongs to downloads, and these packets count only while a download
                // is in flight.
                if (download != null && data[1] == 2) onDownload(data, PacketCodec.hasExtendedFlag(packet));
                break;
            default:
                // 7 keepalive: reading it is all it is for
                break;
        }
    }

    private void sendCall(UploadEntry call) {
        // Ids wrap to the 2-byte field: when nextCallId reaches 65536, the id is 0.
        int id = nextCallId++ & 0xffff;
        FileDownloadState reply = new FileDownloadState();
        reply.options = call;
        reply.blocks = new ArrayList<>();
        replies.put(id, reply);
        Log.i(TAG, "RPC " + call.name + ": " + call.parts.get(0));
        byte[] record = RemoteCallEncoder.encodeRemoteCallStrings(call.parts.toArray(new String[0]));
        // The offset == 0 term makes the loop send at least one packet; with 9000 bytes the
        // offsets are 0, 4000 and 8000, and only the last packet has its flag set to 1.
        for (int offset = 0; offset == 0 || offset < record.length; offset += CHUNK) {
            int length = Math.min(CHUNK, record.length - offset);
            // Payload layout [id:2][last:1][chunk], with the id big-endian, as onReply reads it
            // back.
            send((byte) 1, ByteBuffer.allocate(3 + length).putShort((short) id)
                    .put((byte) (offset + length >= record.length ? 1 : 0)).put(record, offset, length).array());
        }
    }

    private void onReply(byte[] data) {
        // Big-endian id from bytes 1 and 2, matching putShort in sendCall.
        int id = ((data[1] & 0xff) << 8) | (data[2] & 0xff);
        FileDownloadState reply = replies.get(id);
        // Ids never sent, or cleared by a disconnect, are ignored.
        if (reply == null) return;
        // The chunk starts after the type, the two id bytes and the last flag.
        reply.blocks.add(Arrays.copyOfRange(data, 4, data.length));
        // On the last chunk the joined bytes go to broadcastData with the call, whose action names
        // the result, and also in a generic broadcast limited to this package.
        if (data[3] != 0) {
            replies.remove(id);
            byte[] bytes = PacketCodec.concatenate(reply.blocks);
            service.broadcastData(reply, bytes);
            service.sendBroadcast(new Intent("MSGS_RPC_BROADCAST").setPackage(service.getPackageName()).putExtra("Data", bytes));
        }
    }

    /**
     * The job's JSON holds its public fields by name.
     */
    private static FileSyncJob parseFileSyncJob(String json) {
        // Each public field is looked up by name, and missing keys keep the field's default;
        // numbers come through Number, so an int or long field takes a number the parser returned
        // as any Number type.
        JSONObject values = (JSONObject) JSONValue.parse(json);
        FileSyncJob job = new FileSyncJob();
        for (java.lang.reflect.Field field : FileSyncJob.class.getFields()) {
            Object value = values.get(field.getName());
            if (value == null) continue;
            try {
                if (field.getType() == int.class) field.setInt(job, ((Number) value).intValue());
                else if (field.getType() == long.class) field.setLong(job, ((Number) value).longValue());
                else if (field.getType() == ArrayList.class) field.set(job, new ArrayList<String>((List<String>) value));
                else field.set(job, value);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "file sync job field " + field.getName(), e);
            }
        }
        return job;
    }

    private void onTrigger(byte code) {
        // Unknown codes are ignored.
        switch (code) {
            case 1: service.triggerPullNewMessages(); break;
            case 2: service.triggerPullMessageUpdates(); break;
            case 3: service.triggerPullTripUpdates(); break;
            case 4: service.triggerPullConfig(); break;
            case 5: service.triggerPushAllUpdates(); break;
        }
    }

    /**
     * Asks for the file by its source id, resuming from the length of its .part file.
     */
    private void requestDownload(DownloadItem item) {
        download = new FileDownloadState();
        download.remoteName = item.getSourceId();
        download.localPath = item.getFullPath();
        download.tempFile = new File(item.getFullPath() + ".part");
        // The length of the .part file is the resume offset, and it is 0 when the file does not
        // exist yet.
        download.bytesWritten = download.tempFile.length();
        download.blocks = new ArrayList<>();
        handler.sendPacket(PacketCodec.buildPacketTypeNine(PacketCodec.buildIdPacket((byte) 2,
                download.remoteName.getBytes(UTF8), download.bytesWritten, (byte) 0), false));
    }

    /**
     * Blocks are gathered per group and written at its last block (12, acked with 13) or at the
     * file's last block (14, acked with 15), inflated first when the extended flag is set.
     */
    private void onDownload(byte[] data, boolean compressed) {
        // The type 10 response has to come first; a non-zero code fails the item, otherwise
        // fileLength becomes the total for progress.
        if (data[0] == 10) {
            FileRequestResponse response = PacketCodec.parseFileRequestResponse(data);
            if (response == null || response.responseCode != 0) {
                finishDownload(DownloadStatus.FAIL);
                return;
            }
            download.serverOffset = response.fileLength;
            // The folder of the .part file is created before the first append.
            download.tempFile.getAbsoluteFile().getParentFile().mkdirs();
            DownloadItemDao.updateDownloadStatus(download.remoteName, DownloadStatus.IN_PROGRESS);
            service.broadcastFileStatus(download.remoteName);
            return;
        }
        FileSyncPacket block = PacketCodec.parseFileBlock(data);
        // A block whose length field does not equal nextBlockNr is dropped without an ack, and the
        // group then waits for the expected number.
        if (block.length != download.nextBlockNr) return;
        download.nextBlockNr++;
        download.blocks.add(block.payload);
        // Type 11 blocks are only buffered; 12 and 14 close a group.
        if (block.type == 11) return;
        byte[] bytes = PacketCodec.concatenate(download.blocks);
        if (compressed) bytes = PacketCodec.decompress(bytes);
        download.blocks.clear();
        // Numbering restarts at 0 for each group.
        download.nextBlockNr = 0;
        // Append mode lets a resumed download continue the existing .part file.
        try (FileOutputStream out = new FileOutputStream(download.tempFile, true)) {
            if (bytes == null) throw new IOException("Bad compressed block");
            out.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Download of " + download.remoteName + " failed: " + e.getMessage());
            finishDownload(DownloadStatus.FAIL);
            return;
        }
        download.bytesWritten += bytes.length;
        if (block.type == 12) {
            handler.sendPacket(PacketCodec.buildPacketTypeNine(PacketCodec.buildAckPacket(block.type, (byte) block.length, 0, false), false));
            // Example: 3000 bytes written of a 12000-byte file gives 3000 * 100 / 12000 = 25
            // percent; max(1, ...) avoids a division by zero for an empty file.
            DownloadItemDao.updateDownloadProgress(download.remoteName, (int) (download.bytesWritten * 100 / Math.max(1, download.serverOffset)));
            service.broadcastFileStatus(download.remoteName);
            return;
        }
        handler.sendPacket(PacketCodec.buildPacketTypeNine(PacketCodec.buildType15Packet(block.type, (byte) block.length), false));
        File target = new File(download.localPath);
        // Any old file at the target is removed before the .part file takes its place.
        target.delete();
        try {
            PacketCodec.renameFile(download.tempFile, target);
            DownloadItemDao.updateDownloadProgress(download.remoteName, 100);
            finishDownload(DownloadStatus.COMPLETE);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            finishDownload(DownloadStatus.FAIL);
        }
    }

    private void finishDownload(DownloadStatus status) {
        // Clearing download lets the next tick start the next queued item.
        DownloadItemDao.updateDownloadStatus(download.remoteName, status);
        service.broadcastFileStatus(download.remoteName);
        download = null;
    }

    /**
     * Answers a server request [9][slot][offset:8][flags][name] for an UploadItem: a response (code
     * 0 with the file length, or 2 when there is no such file), then the file from offset in blocks
     * 11 and a last block 14.
     */
    private void upload(byte[] request) {
        byte slot = request[1];
        // Request layout: slot at byte 1, offset in bytes 2 to 9, flags at 10, name from byte 11.
        long offset = ByteBuffer.wrap(request, 2, 8).getLong();
        String name = new String(request, 11, request.length - 11, UTF8);
        String path = UploadItemLookup.getFilePathByName(name);
        File file = path == null ? null : new File(path);
        // An offset equal to the length still counts as found: the loop then reads 0 bytes and
        // sends one empty type 14 block.
        boolean found = file != null && file.isFile() && offset <= file.length();
        // Response layout [slot][code][length:8].
        send((byte) 10, ByteBuffer.allocate(10).put(slot).put((byte) (found ? 0 : 2)).putLong(found ? file.length() : 0).array());
        if (!found) return;
        try (FileInputStream in = new FileInputStream(file)) {
            in.skip(offset);
            byte[] buffer = new byte[CHUNK];
            long left = file.length() - offset;
            int blockNr = 0;
            do {
                // max(0, ...) turns the -1 at end of stream into 0, which ends the loop.
                int count = Math.max(0, in.read(buffer, 0, (int) Math.min(CHUNK, left)));
                // a file that shrank meanwhile ends early
                left = count == 0 ? 0 : left - count;
                // Block layout [slot][blockNr:2][data]; 9000 bytes from offset 0 go as blocks 0
                // and 1 of type 11 with 4000 bytes each, then block 2 of type 14 with 1000 bytes.
                send((byte) (left > 0 ? 11 : 14), ByteBuffer.allocate(3 + count).put(slot)
                        .putShort((short) blockNr++).put(buffer, 0, count).array());
            } while (left > 0);
        } catch (IOException e) {
            Log.e(TAG, "Upload of " + name + " failed: " + e.getMessage());
        }
        // The file status is broadcast even when reading failed.
        service.broadcastFileStatus(name);
    }
}
