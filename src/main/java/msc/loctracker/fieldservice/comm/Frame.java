/*
 * Holds one framed unit of data: a type byte and its payload bytes.
 */
package msc.loctracker.fieldservice.comm;

public class Frame
{
    public byte type;
    public byte[] payload;
}
