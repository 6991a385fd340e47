package msc.loctracker.fieldservice.comm;

/**
 * Server's response to the entry request sent at connection start
 *
 */
public class EntryResponse {
    /**
     * handleEntryResponse treats responseCode 1 as acceptance and any other value as refusal.
     */
    public byte responseCode;

    public String message;
}
