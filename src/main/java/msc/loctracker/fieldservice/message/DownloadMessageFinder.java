/*
 * Returns the first download message in the list whose source id equals the given one, or null for
 * a null list or no match. TextUtils.equals lets a null id match a message whose source id is
 * null.
 */
package msc.loctracker.fieldservice.message;

import android.text.TextUtils;

import java.util.List;

public class DownloadMessageFinder {
    static public DownloadMessage findBySourceId(String sourceId, List<Message> messages) {
        if (messages != null) {
            for (Message message : messages) {
                if (message instanceof DownloadMessage) {
                    DownloadMessage downloadMessage = (DownloadMessage) message;
                    if (TextUtils.equals(downloadMessage.getSourceId(), sourceId)) {
                        return downloadMessage;
                    }
                }
            }
        }
        return null;
    }
}
