/*
 * Carries camera and image-processing options between Android components as a Parcelable.
 * ImageProcessor.process reads the filter, tiling, threshold, size and camera2 fields; the other
 * fields are only stored, parcelled and printed here. The Parcel constructor reads the 22 fields
 * in exactly the order writeToParcel writes them. A new field must go at the same position in
 * both, or every later value is misread.
 */
package msc.loctracker.fieldservice.encode;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessingConfig implements Parcelable {
    public boolean scanner;
    
    public boolean crop;

    public boolean toGreyScale;

    public boolean toBlackAndWhite;

    public boolean allowPickFromGallery;

    /**
     * Zero or less means no width limit; process only shrinks to it and ignores it when
     * camera2Enabled is set. maxHeightInPx works the same way.
     */
    public int maxWidthInPx;

    public int maxHeightInPx;

    public int jpegQuality;

    /**
     * When true, process runs black-and-white only if thresholdingUIEnabled is also true.
     */
    public boolean toBlackAndWhiteControlsVisible;

    /**
     * Tiles along the shorter side for tiled thresholding; process uses 2 for values outside
     * 1..99.
     */
    public int toBlackAndWhiteTilesSize;

    public boolean toBlackAndWhiteControlsAutoSelected;

    public int toBlackAndWhiteControlsThresholdStepSize;

    /**
     * Added to the computed threshold, so positive values turn more pixels black; any non-zero
     * value makes process use the untiled method.
     */
    public int thresholdAdd;

    public boolean thresholdingUIEnabled;

    public boolean camera2Enabled;

    public double cameraControlAspectRatio;

    public int cameraControlFlashMode;

    public int cameraControlFocusMode;

    public int cameraOrientation;

    public int realImageWidth;
    public int realImageHeight;

    /**
     * Keeps a backup of the unprocessed capture beside the image, which the editor can restore.
     */
    public boolean backupOriginal;

    /**
     * True when a size limit is positive or either color filter is on; it does not consult
     * camera2Enabled or the controls flags that process also checks.
     */
    public boolean needsProcessing() {
        return maxHeightInPx > 0 || maxWidthInPx > 0 || toBlackAndWhite|| toGreyScale;
    }

    /**
     * All options start false or 0.
     */
    public ProcessingConfig() {

    }

    /**
     * Booleans travel as one byte each, with non-zero meaning true; the read order must match
     * writeToParcel.
     */
    public ProcessingConfig(Parcel in) {
        scanner = in.readByte() != 0;
        crop = in.readByte() != 0;
        toGreyScale = in.readByte() != 0;
        toBlackAndWhite = in.readByte() != 0;
        maxWidthInPx = in.readInt();
        maxHeightInPx = in.readInt();
        jpegQuality = in.readInt();
        allowPickFromGallery = in.readByte() != 0;
        toBlackAndWhiteControlsVisible = in.readByte() != 0;
        thresholdAdd = in.readInt();
        toBlackAndWhiteTilesSize= in.readInt();
        toBlackAndWhiteControlsAutoSelected = in.readByte() != 0;
        toBlackAndWhiteControlsThresholdStepSize = in.readInt();
        thresholdingUIEnabled = in.readByte() != 0;
        camera2Enabled = in.readByte() != 0;
        cameraControlAspectRatio = in.readDouble();
        cameraControlFlashMode = in.readInt();
        cameraControlFocusMode = in.readInt();
        cameraOrientation = in.readInt();
        realImageWidth = in.readInt();
        realImageHeight = in.readInt();
        backupOriginal = in.readByte() != 0;
    }

    /**
     * 0 since no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags are ignored; the write order defines the parcel layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (scanner ? 1 : 0));
        dest.writeByte((byte) (crop ? 1 : 0));
        dest.writeByte((byte) (toGreyScale ? 1 : 0));
        dest.writeByte((byte) (toBlackAndWhite ? 1 : 0));
        dest.writeInt(maxWidthInPx);
        dest.writeInt(maxHeightInPx);
        dest.writeInt(jpegQuality);
        dest.writeByte((byte) (allowPickFromGallery ? 1 : 0));
        dest.writeByte((byte) (toBlackAndWhiteControlsVisible ? 1 : 0));
        dest.writeInt(thresholdAdd);
        dest.writeInt(toBlackAndWhiteTilesSize);
        dest.writeByte((byte) (toBlackAndWhiteControlsAutoSelected ? 1 : 0));
        dest.writeInt(toBlackAndWhiteControlsThresholdStepSize);
        dest.writeByte((byte) (thresholdingUIEnabled ? 1 : 0));
        dest.writeByte((byte) (camera2Enabled ? 1 : 0));
        dest.writeDouble(cameraControlAspectRatio);
        dest.writeInt(cameraControlFlashMode);
        dest.writeInt(cameraControlFocusMode);
        dest.writeInt(cameraOrientation);
        dest.writeInt(realImageWidth);
        dest.writeInt(realImageHeight);
        dest.writeByte((byte) (backupOriginal ? 1 : 0));
    }

    /**
     * Android uses CREATOR to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<ProcessingConfig> CREATOR = new Creator<ProcessingConfig>() {
        @Override
        public ProcessingConfig createFromParcel(Parcel in) {
            return new ProcessingConfig(in);
        }

        @Override
        public ProcessingConfig[] newArray(int size) {
            return new ProcessingConfig[size];
        }
    };

    /**
     * Prints every field for the processing log, under the label ImageProcessingConfig.
     */
    @Override
    public String toString() {
        return "ImageProcessingConfig{" +
                "scanner=" + scanner +
                ", crop=" + crop +
                ", cameraOrientation=" + cameraOrientation +
                ", maxWidthInPx=" + maxWidthInPx +
                ", maxHeightInPx=" + maxHeightInPx +
                ", toGreyScale=" + toGreyScale +
                ", toBlackAndWhite=" + toBlackAndWhite +
                ", toBlackAndWhiteTilesSize=" + toBlackAndWhiteTilesSize +
                ", allowPickFromGallery=" + allowPickFromGallery +
                ", toBlackAndWhiteControlsVisible=" + toBlackAndWhiteControlsVisible +
                ", toBlackAndWhiteControlsAutoSelected=" + toBlackAndWhiteControlsAutoSelected +
                ", toBlackAndWhiteControlsThresholdStepSize=" + toBlackAndWhiteControlsThresholdStepSize +
                ", jpegQuality=" + jpegQuality +
                ", camera2Enabled=" + camera2Enabled +
                ", cameraControlAspectRatio=" + cameraControlAspectRatio +
                ", cameraControlFlashMode=" + cameraControlFlashMode +
                ", cameraControlFocusMode=" + cameraControlFocusMode +
                ", thresholdAdd=" + thresholdAdd +
                ", thresholdingUIEnabled=" + thresholdingUIEnabled +
                ", realImageWidth=" + realImageWidth +
                ", realImageHeight=" + realImageHeight +
                ", backupOriginal=" + backupOriginal +
                '}';
    }
}
