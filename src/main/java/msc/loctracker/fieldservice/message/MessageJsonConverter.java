/*
 * Converts chat messages to and from short-keyed json-simple objects and checks that a parsed
 * message is complete. toJson writes every present field, toJsonForServer strips local bookkeeping
 * keys from that output, and toJsonArray builds the server form for a whole list. fromJson
 * reverses toJson, filling missing values with -1, false or null, and isValid tells whether the
 * required fields arrived.
 */
package msc.loctracker.fieldservice.message;

import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MessageJsonConverter {
    /**
     * An empty list gives an empty array; a null list throws NullPointerException at the loop.
     */
    static public JSONArray toJsonArray(List<ChatMessage> messages) {
        JSONArray jsonMessages = new JSONArray();

        for (ChatMessage message : messages) {
            jsonMessages.add(toJsonForServer(message));
        }

        return jsonMessages;
    }

    static public JSONObject toJson(ChatMessage message) {
        JSONObject json = new JSONObject();
        // ri, cf and tx are always written, tx possibly as JSON null. The other keys appear only
        // when their value is set, with dates as epoch milliseconds and enums as their codes.
        json.put("ri", message.getRemoteId());
        if (message.getSender() != null) {
            json.put("sn", message.getSender());
        }
        if (message.getType() != null) {

            json.put("tp", message.getType().code);
        }
        if (message.getStatus() != null) {
            json.put("st", message.getStatus().code);
        }
        json.put("cf", message.isConfirmRequired());
        json.put("tx", message.getText());
        if (message.getReceived() != null) {
            json.put("tr", message.getReceived().getTime());
        }
        if (message.getRead() != null) {
            json.put("ts", message.getRead().getTime());
        }
        if (message.getUpdated() != null) {
            json.put("tu", message.getUpdated().getTime());
            // The updated time is written twice, and "stamp" survives toJsonForServer, which
            // removes only "tu".
            json.put("stamp", message.getUpdated().getTime());
        }
        if (message.getCreated() != null) {
            json.put("tc", message.getCreated().getTime());
        }
        if (message.getDeleted() != null) {
            json.put("td", message.getDeleted().getTime());
        }
        if (message.getDataType() != null) {
            json.put("dtp", message.getDataType().code);
        }
        return json;
    }

    // same as toJson, without the deleted, updated, status and type fields
    static public JSONObject toJsonForServer(ChatMessage message) {
        JSONObject json = toJson(message);
        json.remove("td");
        json.remove("tu");
        json.remove("st");
        json.remove("tp");
        return json;
    }

    static public ChatMessage fromJson(JSONObject json) {
        // json-simple reads JSON integers as Long, hence the Long casts; a value of another type
        // under these keys throws ClassCastException.
        Long remoteId = (Long) json.get("ri");
        String sender = (String) json.get("sn");
        Long typeCode = (Long) json.get("tp");
        MessageType type = typeCode != null ? MessageType.fromCode(typeCode.intValue()) : null;
        Long statusCode = (Long) json.get("st");
        MessageStatus status = statusCode != null ? MessageStatus.fromCode(statusCode.intValue()) : null;
        String text = (String) json.get("tx");
        Boolean confirmRequired = (Boolean) json.get("cf");
        Long received = (Long) json.get("tr");
        Long read = (Long) json.get("ts");
        Long updated = (Long) json.get("tu");
        Long created = (Long) json.get("tc");
        Long deleted = (Long) json.get("td");
        Long dtpCode = (Long) json.get("dtp");
        DataType dataType = dtpCode != null ? DataType.fromCode(dtpCode.intValue()) : null;

        // The local id is always -1 here. A missing ri becomes -1, a missing cf becomes false, and
        // unknown type, status or data-type codes become null.
        return new ChatMessage(
                -1,
                remoteId != null ? remoteId : -1,
                sender,
                type,
                text,
                confirmRequired != null ? confirmRequired.booleanValue() : false,
                status,
                received != null ? new Date(received) : null,
                read != null ? new Date(read) : null,
                updated != null ? new Date(updated) : null,
                created != null ? new Date(created) : null,
                deleted != null ? new Date(deleted) : null,
                dataType);
    }

    /**
     * Requires type, status, text and a remote id other than -1. A parsed object lacking ri, tp,
     * st or tx, or carrying an unknown tp or st code, is therefore invalid.
     */
    static public boolean isValid(ChatMessage message) {
        if (message.getType() == null) {
            return false;
        }
        if (message.getStatus() == null) {
            return false;
        }
        if (message.getText() == null) {
            return false;
        }
        if (message.getRemoteId() == -1) {
            return false;
        }
        return true;
    }
}
