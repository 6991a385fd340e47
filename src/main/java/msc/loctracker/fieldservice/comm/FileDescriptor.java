/*
 * Public-field record of a file's version, path, hash, slot and kind.
 */
package msc.loctracker.fieldservice.comm;

public class FileDescriptor {
    public byte version;
    public String path;
    public String hash;
    public byte slot;
    public byte kind;
}
