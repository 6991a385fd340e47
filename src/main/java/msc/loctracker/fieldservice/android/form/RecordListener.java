/*
 * Callback pair receiving a DeliveryStop when a record is opened or closed.
 */
package msc.loctracker.fieldservice.android.form;

import msc.loctracker.config.DeliveryStop;

public interface RecordListener {

    void onRecordOpened(final DeliveryStop stop);
    void onRecordClosed(final DeliveryStop stop);
}
