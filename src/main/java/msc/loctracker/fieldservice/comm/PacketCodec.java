package msc.loctracker.fieldservice.comm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Wire format of both server links (the main link of ServerConnection and the file-sync link of
 * FileSyncClientPump). Plain Java, so the back-end stand-in in stubs/ uses it too.
 *
 * A packet is [kind:1][length:2 big-endian][payload], 4096 bytes at most, because both socket
 * handlers read and write through one 4096-byte buffer. The low 7 bits of kind are 8 for an entry
 * packet (login, and the server's verdict: the "unencrypted" packets) or 9 for a data packet. The
 * top bit is the extended flag: the block data the packet carries is part of a deflate stream.
 *
 * A data payload starts with its message type. Types 9-15 are file transfer messages:
 * 9 request [9][slot][offset:8][flags][name], 10 response [10][slot][code][fileLength:8][details],
 * 11 block, 12 last block of a group and 14 last block of the file, all [type][slot][blockNr:2][data],
 * 13 group ack [13][type][blockNr][status][complete] and 15 final ack [15][type][blockNr].
 * File-sync reports: 16 status and 17 progress [key:8][phase][text], 20 message [key:8][text], 18 and
 * 19 (last) chunks of the file list envelope. The other types are ServerConnection's.
 */
public class PacketCodec {
    public static final int MAX_PACKET = 4096;
    private static final int HEADER = 3;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static int kind(byte[] packet) {
        return packet[0] & 0x7f;
    }

    /**
     * Returns [complete packet or null, leftover or null]. A head that is no packet kind, or that
     * announces more than 4096 bytes, is bad data and gives null.
     */
    public static ArrayList<byte[]> splitPacket(byte[] data) {
        ArrayList<byte[]> result = new ArrayList<>(2);
        if (data.length > 0 && kind(data) != 8 && kind(data) != 9) {
            return null;
        }
        int size = data.length < HEADER ? Integer.MAX_VALUE : HEADER + (((data[1] & 0xff) << 8) | (data[2] & 0xff));
        if (data.length >= HEADER && size > MAX_PACKET) {
            return null;
        }
        if (data.length < size) {
            result.add(null);
            result.add(data.length > 0 ? data : null);
        } else {
            result.add(Arrays.copyOf(data, size));
            result.add(data.length > size ? Arrays.copyOfRange(data, size, data.length) : null);
        }
        return result;
    }

    private static byte[] wrap(int kind, byte[] payload, boolean extended) {
        byte[] packet = new byte[HEADER + payload.length];
        packet[0] = (byte) (kind | (extended ? 0x80 : 0));
        packet[1] = (byte) (payload.length >>> 8);
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, HEADER, payload.length);
        return packet;
    }

    public static byte[] buildPacketTypeEight(byte[] payload, boolean extended) {
        return wrap(8, payload, extended);
    }

    public static byte[] buildPacketTypeNine(byte[] payload, boolean extended) {
        return wrap(9, payload, extended);
    }

    /**
     * The payload of an entry packet (entry true) or of a data packet (entry false); null when the
     * packet is of the other kind.
     */
    public static byte[] unwrapPacket(byte[] packet, boolean entry) {
        if (packet.length < HEADER || kind(packet) != (entry ? 8 : 9)) {
            return null;
        }
        return Arrays.copyOfRange(packet, HEADER, packet.length);
    }

    public static boolean isUnencrypted(byte[] packet) {
        return kind(packet) == 8;
    }

    public static boolean hasDataFlag(byte[] packet) {
        return kind(packet) == 9;
    }

    public static boolean hasExtendedFlag(byte[] packet) {
        return (packet[0] & 0x80) != 0;
    }

    public static boolean isTypeNineToFifteen(byte[] data) {
        return data[0] >= 9 && data[0] <= 15;
    }

    /**
     * The login: [connection status:2], then the device id, the status header and the device info
     * record, each as [length:2][bytes]. A null status or info is sent empty.
     */
    public static byte[] buildLoginPacket(String deviceId, byte[] status, byte[] deviceInfo, DeviceConnStatus conn) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(conn.encode(), 0, 2);
        for (byte[] field : new byte[][]{deviceId.getBytes(UTF8), status, deviceInfo}) {
            int length = field == null ? 0 : field.length;
            out.write(length >>> 8);
            out.write(length);
            out.write(field == null ? new byte[0] : field, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * The verdict carried by an entry packet: [code][message]. Code 1 accepts, 2 rejects, 3
     * suspends.
     */
    public static EntryResponse parseStatusResponse(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        EntryResponse response = new EntryResponse();
        response.responseCode = data[0];
        response.message = new String(data, 1, data.length - 1, UTF8);
        return response;
    }

    public static byte[] buildIdPacket(byte slot, byte[] name, long offset, byte flags) {
        return ByteBuffer.allocate(11 + name.length).put((byte) 9).put(slot).putLong(offset).put(flags).put(name).array();
    }

    public static FileRequestResponse parseFileRequestResponse(byte[] data) {
        if (data.length < 11) {
            return null;
        }
        FileRequestResponse response = new FileRequestResponse();
        response.streamSlot = data[1];
        response.responseCode = data[2];
        response.fileLength = ByteBuffer.wrap(data, 3, 8).getLong();
        response.exceptionDetails = new String(data, 11, data.length - 11, UTF8);
        return response;
    }

    /**
     * A block message; the block number goes into length.
     */
    public static FileSyncPacket parseFileBlock(byte[] data) {
        if (data.length < 4) {
            return null;
        }
        FileSyncPacket block = new FileSyncPacket();
        block.type = data[0];
        block.length = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        block.payload = Arrays.copyOfRange(data, 4, data.length);
        return block;
    }

    public static byte[] buildAckPacket(byte type, byte blockNr, int status, boolean complete) {
        return new byte[]{13, type, blockNr, (byte) status, (byte) (complete ? 1 : 0)};
    }

    public static byte[] buildType15Packet(byte type, byte blockNr) {
        return new byte[]{15, type, blockNr};
    }

    public static FileSyncPacket buildPacket(byte type, byte[] payload) {
        FileSyncPacket packet = new FileSyncPacket();
        packet.type = type;
        packet.length = payload.length;
        packet.payload = payload;
        return packet;
    }

    /**
     * A data packet whose payload is the message type followed by the message.
     */
    public static byte[] encodePacket(FileSyncPacket packet, boolean extended) {
        byte[] payload = new byte[1 + packet.length];
        payload[0] = packet.type;
        System.arraycopy(packet.payload, 0, payload, 1, packet.length);
        return buildPacketTypeNine(payload, extended);
    }

    private static FileSyncPacket buildReport(byte type, long key, Integer phase, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(UTF8);
        ByteBuffer buffer = ByteBuffer.allocate(8 + (phase == null ? 0 : 1) + bytes.length).putLong(key);
        if (phase != null) {
            buffer.put(phase.byteValue());
        }
        return buildPacket(type, buffer.put(bytes).array());
    }

    public static FileSyncPacket buildStatusPacket(long key, int phase, String text) {
        return buildReport((byte) 16, key, phase, text);
    }

    public static FileSyncPacket buildProgressPacket(long key, int phase, String text) {
        return buildReport((byte) 17, key, phase, text);
    }

    public static FileSyncPacket buildMessagePacket(long key, String text) {
        return buildReport((byte) 20, key, null, text);
    }

    /**
     * [key:8][ok][free:8][download:8][delete:8], then the text and the list entries as UTF-8
     * lines.
     */
    public static byte[] buildFileListEnvelope(long key, boolean ok, String text, long freeBytes, long downloadBytes, long deleteBytes, ArrayList<String> list) {
        StringBuilder lines = new StringBuilder(text == null ? "" : text);
        for (String entry : list) {
            lines.append('\n').append(entry);
        }
        byte[] bytes = lines.toString().getBytes(UTF8);
        return ByteBuffer.allocate(33 + bytes.length).putLong(key).put((byte) (ok ? 1 : 0))
                .putLong(freeBytes).putLong(downloadBytes).putLong(deleteBytes).put(bytes).array();
    }

    public static byte[] sliceChunk(byte[] data, int offset, int maxLength) {
        return Arrays.copyOfRange(data, offset, Math.min(data.length, offset + maxLength));
    }

    public static byte[] concatenate(ArrayList<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Inflates a complete deflate (zlib) stream; null when the data is not one.
     */
    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * An RPC reply as broadcast in "Data": [0][body] or [1][deflated body]. Returns the body, or
     * null for anything else.
     */
    public static byte[] decode(byte[] data) {
        if (data.length == 0 || (data[0] != 0 && data[0] != 1)) {
            return null;
        }
        byte[] body = Arrays.copyOfRange(data, 1, data.length);
        return data[0] == 1 ? decompress(body) : body;
    }

    /**
     * Throws when the move fails, so callers can tell it apart from success.
     */
    public static boolean renameFile(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new IOException("Cannot rename " + from + " to " + to);
        }
        return true;
    }
}
