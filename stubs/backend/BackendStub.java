/*
 * A daemon thread accepts one loopback connection at a time, buffers what it reads and passes each
 * whole packet that PacketCodec.splitPacket finds to onPacket, which answers an unencrypted login
 * with the verdict and the clock and dispatches the rest by first byte. Type-1 pieces gather per
 * call id until the last flag, strings decodes them into a path and an optional JSON body, the
 * synchronized answer builds the reply and reply sends it in 4000-byte pieces. stamp() gives
 * strictly increasing times for the config and trip marks and message stamps; all output goes
 * through write, which fails while no device is connected.
 */
package backend;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import msc.loctracker.fieldservice.comm.PacketCodec;

/**
 * A stand-in for the app's back end, which can't be had: a small TCP server on a localhost
 * port that speaks the app's own wire format (PacketCodec; message types in ServerConnection). It
 * accepts the device's login and answers the RPC calls of TransportRequestFactory, FieldReportSync
 * and TabletInfoHandlers from its own state: the config, trip and messages of the JSON data file
 * it is given, changed by what the app pushes. It serves the files of a folder to downloads (by
 * source id), keeps uploads in its uploads/ subfolder, and sends text commands and triggers.
 *
 * Data file: {"config":{..}, "fieldReportTemplates":{..}, "disableReboot":true, "trip":{..},
 * "messages":[..], "path":{"path":"<polyline>","distances":[..],"pointStatus":".."}}, each optional.
 *
 * Run: java backend.BackendStub PORT DATA_FILE FILES_DIR (PORT 0 takes a free port), then stdin
 * lines "cmd TEXT" (e.g. "cmd pushStats"), "trigger N" (1 new messages, 2 message updates, 3 trip,
 * 4 config, 5 push all), "upload NAME" (asks the app for an UploadItem) or "send TYPE TEXT" (see
 * send(int, String)).
 */
public class BackendStub implements Closeable {
    private static final String[] REPORT_TYPES = {"JOB_COMPLETE", "ACCIDENT", "SCANNER", "EXPENSES_FUEL",
            "EXPENSES_TOLLS", "EXPENSES_OTHER", "TRANSFER_ACT_TRUCK", "TRANSFER_ACT_TRAILER", "TRANSFER_ACT_CARDS",
            "TRANSFER_ACT_VAN", "TASK_ATTACHMENT"};

    /** Every call received, "path" or "path body", for assertions. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** What the app pushed to the calls that only store, by path (state marks, stats, audit...). */
    public final Map<String, JSONObject> pushed = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    /** 1 accepts the login, 2 rejects, 3 suspends. */
    public volatile byte verdict = 1;
    public volatile String deviceId;

    private final ServerSocket server;
    private final File files;
    private final JSONObject data;
    private final JSONArray inbox = new JSONArray();
    private final Set<Object> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final JSONArray sent = new JSONArray();
    private final JSONArray reports = new JSONArray();
    private final Map<Integer, byte[]> calls = new HashMap<>();
    private volatile String uploadName;
    private OutputStream upload;
    private JSONObject trip;
    private long clock = 0;
    private long configMark;
    private long tripMark;
    private long attributeIds = 1000;
    private Object taskSyncId;
    private volatile OutputStream out;

    public BackendStub(int port, File dataFile, File files) throws IOException {
        data = (JSONObject) JSONValue.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        trip = (JSONObject) data.get("trip");
        if (data.get("messages") != null) inbox.addAll((JSONArray) data.get("messages"));
        configMark = tripMark = stamp();
        this.files = files;
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "BackendStub");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void sendCommand(String command) throws IOException {
        send(3, command.getBytes(StandardCharsets.UTF_8));
    }

    public void sendTrigger(int code) throws IOException {
        send(5, new byte[]{(byte) code});
    }

    /** Asks the app for an UploadItem; it lands in FILES_DIR/uploads/NAME. */
    public void requestUpload(String name) throws IOException {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        uploadName = name;
        send(9, ByteBuffer.allocate(10 + bytes.length).put((byte) 3).putLong(0).put((byte) 0).put(bytes).array());
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private synchronized long stamp() {
        return clock = Math.max(clock + 1, System.currentTimeMillis());
    }

    /**
     * A data packet to the app: 21 install the APK at a path, 22 uninstall a package, 23 the app
     * update JSON, 24 a file sync job's JSON.
     */
    public void send(int type, String text) throws IOException {
        send(type, text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(int type, byte[] payload) throws IOException {
        write(PacketCodec.encodePacket(PacketCodec.buildPacket((byte) type, payload), false));
    }

    private void write(byte[] packet) throws IOException {
        OutputStream stream = out;
        if (stream == null) throw new IOException("No device connected");
        synchronized (stream) {
            stream.write(packet);
            stream.flush();
        }
    }

    /** One device at a time; a new connection replaces the old one. */
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                out = socket.getOutputStream();
                byte[] pending = new byte[0];
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    pending = PacketCodec.concatenate(new ArrayList<>(Arrays.asList(pending, Arrays.copyOf(buffer, count))));
                    ArrayList<byte[]> split;
                    while ((split = PacketCodec.splitPacket(pending)) != null && split.get(0) != null) {
                        onPacket(split.get(0));
                        pending = split.get(1) == null ? new byte[0] : split.get(1);
                    }
                    if (split == null) throw new IOException("Bad data from the device");
                }
            } catch (IOException e) {
                if (!server.isClosed()) System.out.println("connection ended: " + e.getMessage());
            }
            out = null;
        }
    }

    private void onPacket(byte[] packet) throws IOException {
        if (PacketCodec.isUnencrypted(packet)) {
            DataInputStream login = new DataInputStream(new ByteArrayInputStream(PacketCodec.unwrapPacket(packet, true)));
            login.skipBytes(2);
            byte[] id = new byte[login.readUnsignedShort()];
            login.readFully(id);
            deviceId = new String(id, StandardCharsets.UTF_8);
            System.out.println("login " + deviceId + ", verdict " + verdict);
            // an accepting verdict carries the server's clock
            byte[] now = String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
            write(PacketCodec.buildPacketTypeEight(ByteBuffer.allocate(1 + now.length).put(verdict).put(now).array(), false));
            return;
        }
        byte[] message = PacketCodec.unwrapPacket(packet, false);
        ByteBuffer body = ByteBuffer.wrap(message, 1, message.length - 1);
        switch (message[0]) {
            case 1: {
                int id = body.getShort() & 0xffff;
                boolean last = body.get() != 0;
                byte[] call = PacketCodec.concatenate(new ArrayList<>(Arrays.asList(calls.getOrDefault(id, new byte[0]),
                        Arrays.copyOfRange(message, 4, message.length))));
                calls.put(id, call);
                if (last) reply(id, strings(calls.remove(id)));
                break;
            }
            case 4:
                send(7, new byte[0]);
                break;
            case 9:
                serveFile(body.get(), body.getLong(), new String(message, 11, message.length - 11, StandardCharsets.UTF_8));
                break;
            case 10:
                // the answer to requestUpload: code 0 starts the file, 2 means the app has none
                body.get();
                if (body.get() == 0) {
                    new File(files, "uploads").mkdirs();
                    upload = new FileOutputStream(new File(files, "uploads/" + uploadName));
                } else {
                    requests.add("no upload " + uploadName);
                }
                break;
            case 11:
            case 14:
                if (upload == null) break;
                upload.write(message, 4, message.length - 4);
                if (message[0] == 14) {
                    upload.close();
                    upload = null;
                    requests.add("upload " + uploadName);
                }
                break;
            default:
                System.out.println("message " + message[0] + ", " + (message.length - 1) + " bytes");
        }
    }

    private static String[] strings(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        String[] result = new String[in.readUnsignedShort()];
        for (int i = 0; i < result.length; i++) {
            int length = in.readInt();
            byte[] bytes = new byte[Math.max(0, length)];
            in.readFully(bytes);
            result[i] = length < 0 ? null : new String(bytes, StandardCharsets.UTF_8);
        }
        return result;
    }

    /** The reply goes out as [0][JSON] in chunks [2][id:2][last][chunk]. */
    private void reply(int id, String[] call) throws IOException {
        requests.add(call[0] + (call.length > 1 ? " " + call[1] : ""));
        System.out.println("call " + call[0]);
        JSONObject answer = answer(call[0], call.length > 1 ? (JSONObject) JSONValue.parse(call[1]) : null);
        byte[] bytes = ("\0" + answer.toJSONString()).getBytes(StandardCharsets.UTF_8);
        for (int offset = 0; offset < bytes.length; offset += 4000) {
            int length = Math.min(4000, bytes.length - offset);
            send(2, ByteBuffer.allocate(3 + length).putShort((short) id)
                    .put((byte) (offset + length >= bytes.length ? 1 : 0)).put(bytes, offset, length).array());
        }
    }

    private synchronized JSONObject answer(String call, JSONObject body) {
        String path = call.split("\\?")[0];
        Map<String, String> query = new HashMap<>();
        if (call.contains("?")) {
            for (String pair : call.substring(call.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
            }
        }
        JSONObject r = new JSONObject();
        r.put("status", "ok");
        JSONArray list = new JSONArray();
        switch (path) {
            case "deviceConfig":
                r.put("lastUpdateMark", configMark);
                r.put("config", data.get("config"));
                r.put("fieldReportTemplates", data.get("fieldReportTemplates"));
                r.put("disableReboot", data.get("disableReboot"));
                break;
            case "trips/active":
                r.put("lastUpdateMark", tripMark);
                r.put("status", trip == null ? "no_trip"
                        : String.valueOf(tripMark).equals(query.get("lastUpdateMark")) ? "no_changes" : "trip_changed");
                if (r.get("status").equals("trip_changed")) r.put("trip", trip);
                break;
            case "trips":
                // echoed with their stamps; "rez" 0 marks each task and order taken
                for (Object t : (JSONArray) body.get("trips")) {
                    for (String key : new String[]{"tasks", "orders"}) {
                        for (Object item : list((JSONObject) t, key)) {
                            ((JSONObject) item).put("rez", 0L);
                            for (Object pt : list((JSONObject) item, "pts")) ((JSONObject) pt).put("rez", 0L);
                        }
                    }
                    for (Object task : list((JSONObject) t, "tasks")) applyTask((JSONObject) task);
                    list.add(t);
                }
                r.put("trips", list);
                break;
            case "messages":
                if (body == null) {
                    for (Object m : inbox) if (delivered.add(m)) list.add(m);
                    r.put("messages", list);
                } else {
                    for (Object o : list(body, "messages")) {
                        JSONObject m = (JSONObject) o;
                        long now = stamp();
                        m.put("tr", now);
                        m.put("tu", now);
                        sent.add(m);
                        list.add(result(m.get("ri"), 0, "serverTime", now));
                    }
                    r.put("result", list);
                }
                break;
            case "messages/updates":
                if (body == null) {
                    long mark = query.get("lastUpdateMark") == null ? -1 : Long.parseLong(query.get("lastUpdateMark"));
                    for (Object m : sent) if ((Long) ((JSONObject) m).get("tu") > mark) list.add(m);
                    r.put("messages", list);
                    r.put("lastUpdateMark", clock);
                } else {
                    for (Object o : list(body, "messages")) {
                        JSONObject update = (JSONObject) o;
                        JSONObject m = null;
                        for (Object i : inbox) if (((JSONObject) i).get("ri").equals(update.get("ri"))) m = (JSONObject) i;
                        if (m != null) {
                            m.put("ts", update.get("ts"));
                            m.put("tu", stamp());
                        }
                        list.add(result(update.get("ri"), m != null ? 0 : -1, "stamp", update.get("stamp")));
                    }
                    r.put("result", list);
                }
                break;
            case "fieldReports": {
                JSONArray ids = new JSONArray();
                for (Object o : list(body, "fieldReports")) {
                    JSONObject report = (JSONObject) o;
                    report.put("rs", 2L); // ReportStatus.COMPLETE
                    for (Object group : list((JSONObject) report.get("ra"), "s")) {
                        for (Object a : list((JSONObject) group, "al")) {
                            JSONObject ids2 = new JSONObject();
                            ids2.put("tabletId", ((JSONObject) a).get("si"));
                            ids2.put("synchId", ++attributeIds);
                            ((JSONObject) a).put("si", attributeIds);
                            ids.add(ids2);
                        }
                    }
                    reports.add(report);
                    list.add(result(report.get("ri"), 2, null, null));
                }
                r.put("result", list);
                r.put("generatedAttributesIds", ids);
                break;
            }
            case "fieldReports/latestState": {
                List<String> types = Arrays.asList(REPORT_TYPES);
                for (String type : query.getOrDefault("types", "").split(";")) {
                    JSONObject latest = null;
                    for (Object o : reports) {
                        if (((Long) ((JSONObject) o).get("rt")).intValue() == types.indexOf(type)) latest = (JSONObject) o;
                    }
                    if (latest != null) list.add(latest);
                }
                JSONObject result = new JSONObject();
                result.put("reports", list);
                r.put("result", result);
                break;
            }
            case "path/path":
                taskSyncId = body.get("taskSyncId");
                // fall through
            case "path/lastPath":
            case "path/eval/savedData": {
                JSONObject path2 = new JSONObject();
                if (data.get("path") != null) path2.putAll((JSONObject) data.get("path"));
                if (body != null && body.get("ll") != null) {
                    String[] ll = ((String) body.get("ll")).split(",");
                    JSONObject point = new JSONObject();
                    point.put("lat", Double.valueOf(ll[0]));
                    point.put("lng", Double.valueOf(ll[1]));
                    path2.put("ll", point);
                }
                r.put("status", "OK");
                r.put("taskSyncId", taskSyncId);
                r.put("data", path2);
                if (path.equals("path/eval/savedData")) {
                    r.put("admin", false);
                    r.put("imei", deviceId);
                }
                break;
            }
            case "deviceConfig/stateMark":
            case "trips/stateMark":
            case "messages/stateMark":
            case "fieldReports/latestState/stateMark":
            case "stats/pushStats":
            case "audit":
            case "tablet/info":
            case "path/eval/tabletResult":
                pushed.put(path, body);
                r.put("kept", pushed.size());
                break;
            default:
                r.put("status", "unknown_call");
        }
        return r;
    }

    private static JSONArray list(JSONObject o, String key) {
        return o != null && o.get(key) != null ? (JSONArray) o.get(key) : new JSONArray();
    }

    private static JSONObject result(Object remoteId, long status, String key, Object value) {
        JSONObject r = new JSONObject();
        r.put("remoteId", remoteId);
        r.put("status", status);
        if (key != null) r.put(key, value);
        return r;
    }

    /** A pushed task's status and stamps go into the trip's task of the same synch id. */
    private void applyTask(JSONObject task) {
        for (Object o : list(trip, "ta")) {
            JSONObject stored = (JSONObject) o;
            if (task.get("synchId") != null && task.get("synchId").equals(stored.get("ois"))) {
                stored.put("os", task.get("status"));
                stored.put("ou", task.get("stamp"));
                if (task.get("timeComplete") != null) stored.put("tcm", task.get("timeComplete"));
                tripMark = stamp();
                trip.put("tu", tripMark);
            }
        }
    }

    /**
     * A download: response 10 (code 0 with the length, or 2 when there is no such file), then
     * groups of 16 blocks, numbered from 0 in each group; a group ends with 12 and the file with 14.
     */
    private void serveFile(byte slot, long offset, String name) throws IOException {
        File file = new File(files, name);
        requests.add("download " + name);
        if (!file.isFile() || offset > file.length()) {
            send(10, ByteBuffer.allocate(10).put(slot).put((byte) 2).putLong(0).array());
            return;
        }
        send(10, ByteBuffer.allocate(10).put(slot).put((byte) 0).putLong(file.length()).array());
        byte[] content = Arrays.copyOfRange(Files.readAllBytes(file.toPath()), (int) offset, (int) file.length());
        int blocks = Math.max(1, (content.length + 2047) / 2048);
        for (int i = 0; i < blocks; i++) {
            int type = i == blocks - 1 ? 14 : i % 16 == 15 ? 12 : 11;
            byte[] chunk = Arrays.copyOfRange(content, i * 2048, Math.min(content.length, i * 2048 + 2048));
            send(type, ByteBuffer.allocate(3 + chunk.length).put(slot).putShort((short) (i % 16)).put(chunk).array());
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("listening on " + stub.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.split(" ", 2);
            try {
                if (parts[0].equals("cmd")) stub.sendCommand(parts[1]);
                else if (parts[0].equals("trigger")) stub.sendTrigger(Integer.parseInt(parts[1]));
                else if (parts[0].equals("upload")) stub.requestUpload(parts[1]);
                else if (parts[0].equals("send")) stub.send(Integer.parseInt(parts[1].split(" ", 2)[0]), parts[1].split(" ", 2)[1]);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
