/*
 * Callbacks that form rows fire, passing their FormCell, for signature, barcode and image actions.
 */
package msc.loctracker.fieldservice.android.form;

public interface CellActionListener {

    void onSignatureViewed(FormCell cell);
    void onSignatureAdded(FormCell cell);
    void onBarcodeScanned(FormCell cell);
    void onImageAdded(FormCell cell);
    void onImageViewed(FormCell cell);
}
