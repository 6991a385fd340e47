package msc.loctracker.fieldservice.android.wizard.form;

/**
 * A file shown with a page or review header, such as a preloaded template image. The image comes
 * from a bundled drawable when the resource id is above 0, otherwise from the local file at uri.
 */
public class Answer {

    private String uri;
    private String name;
    private boolean downloaded;
    private int drawableResId;

    public Answer(String uri, String name, boolean downloaded, int drawableResId) {
        this.uri = uri;
        this.name = name;
        this.downloaded = downloaded;
        this.drawableResId = drawableResId;
    }

    public String getUri() {
        return uri;
    }

    /**
     * False while the file is still missing from the local store.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * An image can be shown only once it is available, either bundled or as a local file.
     */
    public boolean hasImage() {
        return downloaded && (drawableResId > 0 || uri != null);
    }

    public int getDrawableResId() {
        return drawableResId;
    }
}
