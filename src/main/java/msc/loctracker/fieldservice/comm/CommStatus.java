/*
 * Mutable holder for the comm service's state code and two connection-path flags, all public
 * fields that toString prints for logging.
 */
package msc.loctracker.fieldservice.comm;

/**
 * Status of Comm service
 *
 */

public class CommStatus {
    /**
     * Starts at 0.
     */
    public int commState = 0;
    public boolean connectingViaWifi;
    public boolean connectingViaMobile;

    @Override
    public String toString() {
        return "CommStatus{" +
                "commState=" + commState +
                ", connectingViaWIFI=" + connectingViaWifi +
                ", connectingViaMobile=" + connectingViaMobile +
                '}';
    }
}
