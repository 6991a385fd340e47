/*
 * Plain holder for a path and payload bytes with type, flags, status and message.
 */
package msc.loctracker.fieldservice.comm;

public class FileDataMessage {
   public String path;
   public byte type;
   public byte flags;
   public byte[] payload;
   public byte status;
   public String message;
}
