/*
 * Callback through which a tap on an answer's image is reported.
 */
package msc.loctracker.fieldservice.android.wizard.form;

public interface AnswerCallback {
    void onImageClicked(Answer answer);
}
