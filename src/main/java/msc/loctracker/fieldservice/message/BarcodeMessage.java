/*
 * Barcode chat message whose text is split at the first '|' into a prefix and a value. "p|12|3"
 * gives the value "12|3", and text without '|' leaves both null.
 */
package msc.loctracker.fieldservice.message;

public class BarcodeMessage extends Message {
    private String prefix;
    private String value;

    public BarcodeMessage(ChatMessage message) {
        super(message);

        if (message.getText() != null) {
            String[] data = message.getText().split("\\|", 2);

            if (data.length >= 2) {
                prefix = data[0];
                value = data[1];
            }
        }
    }

    public String getValue() {
        return value;
    }
}
