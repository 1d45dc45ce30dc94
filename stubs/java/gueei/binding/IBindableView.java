// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.view.View;

/** A view that makes its own attributes; returning null falls back to the registered ones. */
public interface IBindableView<T extends View> {
    ViewAttribute<? extends View, ?> createViewAttribute(String attributeName);
}
