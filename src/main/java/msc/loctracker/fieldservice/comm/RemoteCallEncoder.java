package msc.loctracker.fieldservice.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes a list of strings as one record: [count:2], then per string [length:4][UTF-8 bytes],
 * with length -1 for null. Used for the device info record and for RPC calls.
 */
public class RemoteCallEncoder {
    public static byte[] encodeRemoteCallStrings(String... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(values.length);
            for (String value : values) {
                byte[] utf8 = value == null ? null : value.getBytes("UTF-8");
                out.writeInt(utf8 == null ? -1 : utf8.length);
                if (utf8 != null) {
                    out.write(utf8);
                }
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not throw
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
