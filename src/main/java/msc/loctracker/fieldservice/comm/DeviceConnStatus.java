package msc.loctracker.fieldservice.comm;

/**
 * Structure defining device connection parameters
 *
 */

public class DeviceConnStatus {
    public String deviceId;
    public boolean isOnWifi;
    public boolean isRoaming;
    public byte mobileTech;
    public int mcc;
    public String label;

    public DeviceConnStatus(String deviceID, boolean isOnWifi, boolean isRoaming, byte mobileTech, int mccValue, String labelValue) {
        this.isOnWifi = isOnWifi;
        this.isRoaming = isRoaming;
        this.mobileTech = mobileTech;
        this.mcc = mccValue;
        this.deviceId = deviceID;
        this.label = labelValue;
    }

    /**
     * Calculate binary representation of device status to be immediately pushed to wire
     *
     * @return two bytes of encoded status
     */
    public final byte[] encode() {
        // Wifi sends 0x80 then 0. Otherwise bit 15 stays 0, bit 14 is roaming, bits 10-13 hold
        // tech and bits 0-9 hold MCC. Roaming, tech 3 and MCC 244 give 0x4CF4, sent as 0x4C 0xF4.
        byte[] result = new byte[2];

        if (isOnWifi) {
            result[0] = (byte) 0x80;
        } else {
            int data = 0;

            if (isRoaming) data |= 0x4000;

            // Limit tech to 4 bits
            if (mobileTech > 15) mobileTech = 0x0f;
            // The clamp writes back to mobileTech itself. MCC above 1023 keeps only its low 10
            // bits.
            data |= (mobileTech << 10);


            // MCC takes 10 bits of data
            data |= (mcc & 0x03ff);
            result[0] = (byte) ((data >>> 8) & 0xff);
            result[1] = (byte) (data & 0xff);
        }
        return result;
    }

    @Override
    public String toString() {
        return "DeviceConnStatus [isOnWifi=" + isOnWifi + ", isRoaming=" + isRoaming + ", mobileTech=" + mobileTech + ", MCC=" + mcc + "]";
    }
}
