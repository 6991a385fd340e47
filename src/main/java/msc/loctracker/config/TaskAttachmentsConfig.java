/*
 * Holds limits and capture settings for files attached to tasks, built once from a JSON object by
 * fromJson and read through getters. Each optional part is read only when its key is present.
 * Absent parts stay null, and absent limits take -1.
 */
package msc.loctracker.config;

import java.util.List;
import app.json.JsonLists;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.JsonParams;
import org.json.simple.JSONObject;

public class TaskAttachmentsConfig {

    // Max file size
    private int maxFileSize;

    // Max allowed attachments in task
    private int maxAttachments;

    private AttributeEx scannerParams;
    private AttributeEx photoParams;
    private List<String> mimeTypes;

    public static TaskAttachmentsConfig fromJson(JSONObject jAttachmentsConfig) {
        JsonParams params = new JsonParams(jAttachmentsConfig);

        TaskAttachmentsConfig attachmentsConfig = new TaskAttachmentsConfig();

        // -1 is passed as the fallback for an absent limit.
        attachmentsConfig.maxFileSize = params.getInteger("maxFileSize", -1);
        attachmentsConfig.maxAttachments = params.getInteger("maxAttachments", -1);

        attachmentsConfig.scannerParams = null;
        // The presence check comes first, so readParams is called only for a key that exists.
        if (params.getParamsOr("scannerParams", null) != null)
            attachmentsConfig.scannerParams = JsonMapper.jsonToExtendedItem(params.readParams("scannerParams"));

        attachmentsConfig.photoParams = null;
        if (params.getParamsOr("photoParams", null) != null)
            attachmentsConfig.photoParams = JsonMapper.jsonToExtendedItem(params.readParams("photoParams"));

        attachmentsConfig.mimeTypes = null;
        // A missing array leaves mimeTypes null rather than an empty list.
        if (params.readArray("mimeTypes") != null)
            attachmentsConfig.mimeTypes = JsonLists.toStringList(params.readArray("mimeTypes"));

        return attachmentsConfig;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    public AttributeEx getScannerParams() {
        return scannerParams;
    }

    public AttributeEx getPhotoParams() {
        return photoParams;
    }

    public int getMaxAttachments() {
        return maxAttachments;
    }

    /**
     * True only for a positive count such as 5; the -1 fallback and 0 both mean no limit.
     */
    public boolean hasAttachmentLimit() {
        return (maxAttachments > 0);
    }
}
