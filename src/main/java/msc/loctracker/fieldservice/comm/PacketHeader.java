/*
 * Holds packet header fields and serializes them with toBytes into a fixed 14-byte layout. The
 * layout is one flag byte, slot, status, a 4-byte offset, a 4-byte length, a 2-byte block count
 * and a trailer byte, with multi-byte values most significant byte first.
 */
package msc.loctracker.fieldservice.comm;

/**
 * Fields of the packet header in wire encoding
 *
 */
public class PacketHeader {
    public boolean flagRequest;
    public boolean flagResponse;
    public boolean flagAck;
    public boolean flagError;
    public boolean flagFinal;
    public boolean flagCompressed;
    public byte slotId;
    public byte status;
    public long offset;
    public long length;
    public int blockCount;
    public byte trailer;
    /**
     * Neither flag is written by toBytes.
     */
    public boolean hasExtra = false;
    public boolean hasOptional = false;

    public PacketHeader() {
    }

    /**
     * len becomes blockCount; hasExtra and hasOptional keep their false default.
     */
    public PacketHeader(boolean request, boolean response, boolean ack, boolean error, boolean finalFlag, boolean compressed, byte streamSlot, byte streamStatus, long streamOffset, long streamLength, int len, byte trailerByte) {
        this.flagRequest = request;
        this.flagResponse = response;
        this.flagAck = ack;
        this.flagError = error;
        this.flagFinal = finalFlag;
        this.flagCompressed = compressed;
        this.slotId = streamSlot;
        this.status = streamStatus;
        this.offset = streamOffset;
        this.length = streamLength;
        this.blockCount = len;
        this.trailer = trailerByte;
    }

    public final byte[] toBytes() {
        byte[] result = new byte[14];
        result[0] = 0;
        // Flags fill the top six bits of byte 0, from 0x80 down to 0x04; the low two bits stay
        // zero.
        if (flagRequest) result[0] |= (0x80);
        if (flagResponse) result[0] |= (0x40);
        if (flagAck) result[0] |= (0x20);
        if (flagError) result[0] |= (0x10);
        if (flagFinal) result[0] |= (0x08);
        if (flagCompressed) result[0] |= (0x04);
        result[1] = slotId;
        result[2] = status;

        // Encode offset as 4 bytes
        result[3] = ((byte) (offset >>> 24));
        // Only the low 32 bits of the long are written.
        result[4] = ((byte) (offset >>> 16));
        result[5] = ((byte) (offset >>> 8));
        result[6] = ((byte) (offset >>> 0));

        // Encode file length as 4 bytes
        result[7] = ((byte) (length >>> 24));
        result[8] = ((byte) (length >>> 16));
        result[9] = ((byte) (length >>> 8));
        result[10] = ((byte) (length >>> 0));

        // Counts above 32767 keep their low 15 bits and set the top bit of byte 11. For example,
        // 40000 (0x9C40) is masked to 0x1C40, then written as 0x1C, 0x40 with 0x80 ORed back in,
        // giving 0x9C 0x40.
        boolean isExtension = blockCount > Short.MAX_VALUE;
        // The mask is stored back into blockCount, so after the call the field holds the 15-bit
        // value.
        if (isExtension) blockCount &= 0x7fff;
        result[11] = ((byte) (blockCount >>> 8));
        result[12] = ((byte) (blockCount >>> 0));
        if (isExtension) result[11] |= 0x80;

        result[13] = (byte) trailer;

        return result;
    }
}
