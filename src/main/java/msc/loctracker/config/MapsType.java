/*
 * Map providers a config can select; fromName gives null for unknown or null names.
 */
package msc.loctracker.config;

public enum MapsType {
    GOOGLE, SYGIC, COPILOT;

    public static MapsType fromName(String name) {
        try {
            return MapsType.valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }

}
