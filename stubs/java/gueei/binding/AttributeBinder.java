// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.view.View;

import gueei.binding.bindingProviders.BindingProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The providers asked, in registration order, for a view's attribute. */
public class AttributeBinder {
    private static final AttributeBinder INSTANCE = new AttributeBinder();
    private final List<BindingProvider> providers = new CopyOnWriteArrayList<>();

    public static AttributeBinder getInstance() {
        return INSTANCE;
    }

    /** A provider of a class already registered is not added twice. */
    public void registerProvider(BindingProvider provider) {
        for (BindingProvider registered : providers) {
            if (registered.getClass() == provider.getClass()) {
                return;
            }
        }
        providers.add(provider);
    }

    ViewAttribute<?, ?> createAttribute(View view, String attributeId) {
        if (view instanceof IBindableView) {
            ViewAttribute<?, ?> own = ((IBindableView<?>) view).createViewAttribute(attributeId);
            if (own != null) {
                return own;
            }
        }
        for (BindingProvider provider : providers) {
            ViewAttribute<?, ?> attribute = provider.createAttributeForView(view, attributeId);
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }
}
