/*
 * Tests PacketCodec on its own, with no Android runner: encoding and splitting packets out of a
 * byte stream, refusing bad heads, and decoding replies whose first byte selects plain or deflated
 * content. The join helper builds test streams with the codec's own concatenate.
 */
package msc.loctracker.fieldservice.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class PacketCodecTest {

    /**
     * What the socket handlers and FieldServiceDataTransportService rest on: a packet split across
     * reads waits for its rest, bad data and heads announcing more than 4096 bytes are refused,
     * and a reply is decoded plain or inflated.
     */
    @Test
    public void splitsRefusesAndDecodes() {
        // A type-3 packet carrying the text pushStats is encoded without compression, and two
        // copies are joined to act as a stream.
        byte[] packet = PacketCodec.encodePacket(PacketCodec.buildPacket((byte) 3, "pushStats".getBytes(StandardCharsets.UTF_8)), false);
        byte[] stream = join(packet, packet);
        // splitPacket returns a list whose first entry is a complete packet or null and whose
        // second entry is the bytes still pending, so 2 or 8 bytes give no packet.
        ArrayList<byte[]> first = PacketCodec.splitPacket(Arrays.copyOf(stream, 2));
        assertNull(first.get(0));
        first = PacketCodec.splitPacket(Arrays.copyOf(stream, 8));
        assertNull(first.get(0));
        // The pending bytes plus the rest of the stream, short by its final byte, yield the first
        // packet whole, while the truncated second packet stays pending.
        ArrayList<byte[]> rest = PacketCodec.splitPacket(join(first.get(1), Arrays.copyOfRange(stream, 8, stream.length - 1)));
        assertArrayEquals(packet, rest.get(0));
        assertArrayEquals(Arrays.copyOf(packet, packet.length - 1), rest.get(1));

        // Data the codec refuses makes splitPacket return null instead of a list.
        assertNull(PacketCodec.splitPacket(new byte[]{0x42, 0, 1, 0}));
        assertNull(PacketCodec.splitPacket(new byte[]{9, 0x0f, (byte) 0xfe}));
        // An acceptable head with no body yet returns those bytes as pending.
        assertArrayEquals(new byte[]{9, 0x0f, (byte) 0xfd}, PacketCodec.splitPacket(new byte[]{9, 0x0f, (byte) 0xfd}).get(1));

        byte[] json = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        deflater.setInput(json);
        deflater.finish();
        byte[] deflated = new byte[100];
        // deflate returns the number of bytes written, so the 100-byte buffer is trimmed to the
        // compressed length.
        deflated = Arrays.copyOf(deflated, deflater.deflate(deflated));
        // A leading 1 means deflated content and a leading 0 means plain content.
        assertArrayEquals(json, PacketCodec.decode(join(new byte[]{1}, deflated)));
        assertArrayEquals(json, PacketCodec.decode(join(new byte[]{0}, json)));
        // Inflating text that is not deflated, or a stream missing its last 3 bytes, gives null.
        assertNull(PacketCodec.decode(join(new byte[]{1}, json)));
        assertNull(PacketCodec.decode(join(new byte[]{1}, Arrays.copyOf(deflated, deflated.length - 3))));
        // Any other leading byte, such as 2, gives null.
        assertNull(PacketCodec.decode(join(new byte[]{2}, json)));
    }

    private static byte[] join(byte[] a, byte[] b) {
        return PacketCodec.concatenate(new ArrayList<>(Arrays.asList(a, b)));
    }
}
