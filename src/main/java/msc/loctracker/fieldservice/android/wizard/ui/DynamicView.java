/*
 * Adds a view group built by the subclass to a fixed parent on demand and removes it again. A null
 * view field means hidden, so repeated show or hide calls do nothing.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.view.View;
import android.view.ViewGroup;

public abstract class DynamicView {
    protected ViewGroup view;
    private String title;
    protected ViewGroup parent;

    public DynamicView(String title, ViewGroup parent) {
        this.title = title;
        this.parent = parent;
    }

    abstract public ViewGroup createView();

    public void show() {
        if (!isShown()) {
            view = createView();
            parent.addView(view);
        }
    }

    public void showBefore(View viewChild) {
        if (!isShown()) {
            view = createView();

            // The new view takes viewChild's index, which places it just before viewChild; if
            // viewChild is not in parent, the index is -1 and the view is appended instead.
            int position = parent.indexOfChild(viewChild);

            if (position != -1)
                parent.addView(view, position);
            else
                parent.addView(view);
        }
    }

    public void hide() {
        if (isShown()) {
            parent.removeView(view);
            view = null;
        }
    }

    public boolean isShown() {
        return (view != null);
    }

    public ViewGroup getView() {
        return view;
    }
}
