/*
 * Mutable holder with no behavior: a type byte, an index, a size and a completion flag.
 */
package msc.loctracker.fieldservice.comm;

public class FileChunkHeader {
	public byte type;
	public int index;
	public long size;
	public boolean complete;
}
