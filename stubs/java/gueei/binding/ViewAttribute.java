// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.view.View;

/**
 * One bindable property of a view. The binder pushes view-model values in through
 * doSetAttributeValue; a two-way attribute calls notifyChanged() when the user changes the view,
 * and the binder then writes get() back to a writable source.
 */
public abstract class ViewAttribute<V extends View, T> {
    protected final V view;
    Binding binding;
    Object model;

    protected ViewAttribute(V view) {
        this.view = view;
    }

    protected abstract void doSetAttributeValue(Object newValue);

    /** The view's current value, read for a view-to-model write. */
    public T get() {
        return null;
    }

    protected void notifyChanged() {
        Binding current = binding;
        if (current != null) {
            current.fromView();
        }
    }

    /** Called when the view stops being bound to its source (its panel or row is replaced). */
    protected void onUnbind() {
    }
}
