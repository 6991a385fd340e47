/*
 * Declares two no-argument callbacks, onAction and onCancelAction, for implementers.
 */
package msc.loctracker.fieldservice.android;

public interface ActionCallback {
	void onCancelAction();
	void onAction();
}
