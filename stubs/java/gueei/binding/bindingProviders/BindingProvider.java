// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.bindingProviders;

import android.view.View;

import gueei.binding.ViewAttribute;

/** Makes the attribute named attributeId for a view, or returns null when it does not handle it. */
public abstract class BindingProvider {
    public abstract ViewAttribute<?, ?> createAttributeForView(View view, String attributeId);
}
