/*
 * Plain holder for chunk bytes with type, slot and length fields.
 */
package msc.loctracker.fieldservice.comm;

public class FileChunkResponse {
   public byte[] data;
   public byte type;
   public byte slot;
   public long length;
}
