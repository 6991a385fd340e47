/*
 * Mutable holder pairing a type byte with a length and a payload byte array.
 */
package msc.loctracker.fieldservice.comm;

public class FileSyncPacket {
	public byte type;
	public int length;
	public byte[] payload;
}
