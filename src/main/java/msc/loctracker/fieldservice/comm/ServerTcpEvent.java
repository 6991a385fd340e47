/*
 * Event with no setters: a connect, disconnect or packet type plus connection id, remote IP and
 * payload bytes. The file-sync pump polls these from its sender's event queue.
 */
package msc.loctracker.fieldservice.comm;

public class ServerTcpEvent {
    private EventType type;
    private String connId;
    private String remoteIp;
    private byte[] payload = null;

    public ServerTcpEvent(String connID, ServerTcpEvent.EventType type, byte[] messageBytes, String remoteIP) {
        this.connId = connID;
        this.type = type;
        this.payload = messageBytes;
        remoteIp = remoteIP;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public EventType getType() {
        return type;
    }

    public String getConnId() {
        return connId;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Only the payload length is logged, printed as null when there is no payload.
        return String.format("SCServerTCPEvent [eventType=%s, connID=%s, payloadLength=%s, remoteIP=%s]", type, connId, payload != null ? payload.length : null, remoteIp != null ? remoteIp : null);
    }

    public static enum EventType {
        connect, disconnect, packet
    }
}
