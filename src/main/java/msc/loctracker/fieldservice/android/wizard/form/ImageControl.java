package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.wizard.ui.TakePicturePageFragment;
import msc.loctracker.fieldservice.encode.ProcessingConfig;

/**
 * Photo field. The stored value is the image file name. The image lives in the base directory,
 * with the backup of the unprocessed capture beside it, while a new capture is first written to
 * the temporary images directory. The four ids FormWizard hands out are view ids: the index (also
 * the storage key) for the image, takePictureId for the take button, clearPictureId for the clear button and
 * pickPictureId for the gallery button.
 */
public class ImageControl extends FormField {

    protected String basePath;
    protected int index;
    protected int takePictureId, clearPictureId;
    protected int pickPictureId;
    protected String originalFileName;
    protected ProcessingConfig processingConfig;

    /**
     * basePath ends with a slash, so file names are joined straight onto it.
     */
    public ImageControl(FieldListener listener, String key, String basePath) {
        super(listener, key);
        this.basePath = basePath;
    }

    @Override
    public Fragment createFragment() {
        return TakePicturePageFragment.newInstance(getQualifiedKey());
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        // The value is the image path, so the review shows the picture itself.
        items.add(new SummaryItem(getSummaryTitle(), getImageUri(), getQualifiedKey(),
                SummaryItem.ItemType.IMAGE, this));
        sections.add(new SummarySection(items, getKey(), getQualifiedKey(), null));
    }

    @Override
    public String getValue() {
        return getFileName();
    }

    @Override
    public boolean isAnswered() {
        return !TextUtils.isEmpty(getFileName());
    }

    @Override
    public void clear() {
        values.putString(getStorageKey(), null);
        originalFileName = null;
    }

    public ImageControl setCaption(String caption) {
        this.summaryTitle = caption;
        return this;
    }

    public ImageControl setIndex(int index) {
        this.index = index;
        return this;
    }

    public ImageControl setTakePictureId(int takePictureId) {
        this.takePictureId = takePictureId;
        return this;
    }

    public ImageControl setClearPictureId(int clearPictureId) {
        this.clearPictureId = clearPictureId;
        return this;
    }

    public ImageControl setPickPictureId(int pickPictureId) {
        this.pickPictureId = pickPictureId;
        return this;
    }

    /**
     * A null value leaves the stored file name as it is.
     */
    public ImageControl setValue(String fileName) {
        if (fileName != null) setFileName(fileName);
        return this;
    }

    public ProcessingConfig getProcessingConfig() {
        return processingConfig;
    }

    public ImageControl setProcessingConfig(ProcessingConfig processingConfig) {
        this.processingConfig = processingConfig;
        return this;
    }

    /**
     * Index 10004 gives "_10004".
     */
    public String getStorageKey() {
        return "_" + index;
    }

    public String getFileName() {
        return values.getString(getStorageKey());
    }

    public void setFileName(String fileName) {
        values.putString(getStorageKey(), fileName);
    }

    /**
     * Names the file whose backup keeps the unprocessed image. Without it the current file name is
     * used.
     */
    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getUriPrefix() {
        return basePath;
    }

    /**
     * Full path of the field's image, or null while no file is set.
     */
    public String getImageUri() {
        String fileName = getFileName();
        return fileName != null ? getUriPrefix() + fileName : null;
    }

    /**
     * Where the camera, the gallery copy or the editor write the image before it replaces the
     * field's image.
     */
    public String getTempImagePath() {
        return ImageUtils.tmpImagesDirPath() + File.separator + getFileName();
    }

    /**
     * The backup of the unprocessed capture, kept beside the image with the "_bck" suffix.
     */
    public String getOriginalImagePath() {
        String fileName = originalFileName != null ? originalFileName : getFileName();
        return basePath + ImageUtils.withBackupSuffix(fileName);
    }

    public int getImageViewId() {
        return index;
    }

    public int getTakePictureId() {
        return takePictureId;
    }

    public int getClearPictureId() {
        return clearPictureId;
    }

    public int getPickPictureId() {
        return pickPictureId;
    }
}
