/*
 * Plain holder for a packet's type and subtype bytes and its data.
 */
package msc.loctracker.fieldservice.comm;

public class RawPacket {
    public byte type;
    public byte subType;
    public byte[] data;
}
