/*
 * Named message handler; HandlerGroup keys it by getName, and package-private handle does the
 * work.
 */
package msc.loctracker.fieldservice.reports;

import android.content.Intent;

public abstract class TransportHandler {

    private String name;

    public TransportHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    abstract void handle(byte[] msg, Intent intent);
}
