package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import msc.loctracker.fieldservice.android.utils.ImageUtils;

/**
 * Signature field. The stored value is the file name of the signature image, which lives in the
 * base directory; the signature screen first draws it into the temporary images directory. The
 * three ids FormWizard hands out are view ids: the index (also the storage key) for the image,
 * takeSignatureButtonId for the take-signature button and clearButtonId for the clear button.
 */
public class FormItem extends FormField {

    protected String basePath;
    protected int index;
    protected int takeSignatureButtonId, clearButtonId;

    /**
     * basePath ends with a slash, so file names are joined straight onto it.
     */
    public FormItem(FieldListener listener, String key, String basePath) {
        super(listener, key);
        this.basePath = basePath;
    }

    /**
     * A signature is only ever shown inside its page group, so it has no page of its own.
     */
    @Override
    public Fragment createFragment() {
        throw new UnsupportedOperationException("signature field " + getQualifiedKey() + " has no own page");
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        // The value is the image path, so the review shows the signature itself.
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
    }

    public FormItem setCaption(String caption) {
        this.summaryTitle = caption;
        return this;
    }

    public FormItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public FormItem setTakeSignatureButtonId(int takeSignatureButtonId) {
        this.takeSignatureButtonId = takeSignatureButtonId;
        return this;
    }

    public FormItem setClearButtonId(int clearButtonId) {
        this.clearButtonId = clearButtonId;
        return this;
    }

    /**
     * A null value leaves the stored file name as it is.
     */
    public FormItem setValue(String fileName) {
        if (fileName != null) setFileName(fileName);
        return this;
    }

    public String getStorageKey() {
        return "_" + index;
    }

    public String getFileName() {
        return values.getString(getStorageKey());
    }

    public void setFileName(String fileName) {
        values.putString(getStorageKey(), fileName);
    }

    public String getUriPrefix() {
        return basePath;
    }

    /**
     * Full path of the signature image, or null while no file is set.
     */
    public String getImageUri() {
        String fileName = getFileName();
        return fileName != null ? getUriPrefix() + fileName : null;
    }

    public String getTempImagePath() {
        return ImageUtils.tmpImagesDirPath() + File.separator + getFileName();
    }

    public int getImageViewId() {
        return index;
    }

    public int getTakeSignatureButtonId() {
        return takeSignatureButtonId;
    }

    public int getClearButtonId() {
        return clearButtonId;
    }
}
