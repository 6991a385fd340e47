/*
 * Gives each order status a fixed integer code from 0 to 5; fromCode returns the matching
 * constant, or null for any other code.
 */
package msc.loctracker.config;

public enum OrderStatus {
    NOT_ASSIGNED(0),
    IN_PROGRESS_NOW(1),
    PENDING(2),
    VISITED(3),
    CANCELED(4),
    REJECTED(5);

    public final int code;

    OrderStatus(int code) {
        this.code = code;
    }

    public static OrderStatus fromCode(int code) {
        for (OrderStatus e : OrderStatus.values())
            if (e.code == code) return e;
        return null;
    }
    
}
