// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inflates layouts, recording each view's binding:* attributes, and binds the recorded statements
 * to a view model (see Statement for the syntax). Binding is synchronous; views then follow the
 * view model, and two-way attributes write user changes back.
 */
public class Binder {
    static final String NAMESPACE = "http://www.gueei.com/android-binding/";
    /** View tag key of the per-view attribute cache (a package id no resource table uses). */
    private static final int ATTRIBUTES_TAG = 0x7fff0b1d;
    /** Attributes that others of the same view read, so they are bound first, in this order. */
    private static final List<String> FIRST = Arrays.asList("dataSource", "itemTemplate", "dropDownTemplate", "itemSource");
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    /** Adds the default attributes after the providers the application registered. */
    public static void init(Application application) {
        AttributeBinder.getInstance().registerProvider(new DefaultBindingProvider());
    }

    public static InflateResult inflateView(Context context, int layoutId, ViewGroup parent, boolean attachToParent) {
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        InflateResult result = new InflateResult();
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parentView, String name, Context viewContext, AttributeSet attrs) {
                Map<String, String> statements = new LinkedHashMap<>();
                XmlPullParser parser = (XmlPullParser) attrs;
                for (int i = 0; i < attrs.getAttributeCount(); i++) {
                    if (NAMESPACE.equals(parser.getAttributeNamespace(i))) {
                        statements.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
                    }
                }
                if (statements.isEmpty()) {
                    return null;
                }
                View view = create(inflater, name, viewContext, attrs);
                result.processedViews.add(view);
                result.statements.put(view, statements);
                return view;
            }

            @Override
            public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
                return onCreateView(null, name, viewContext, attrs);
            }
        });
        result.rootView = inflater.inflate(layoutId, parent, attachToParent);
        return result;
    }

    private static View create(LayoutInflater inflater, String name, Context context, AttributeSet attrs) {
        try {
            if (name.indexOf('.') >= 0) {
                return inflater.createView(context, name, null, attrs);
            }
            for (String prefix : PREFIXES) {
                try {
                    return inflater.createView(context, name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // next prefix
                }
            }
            throw new ClassNotFoundException(name);
        } catch (ClassNotFoundException e) {
            throw new InflateException("cannot create " + name, e);
        }
    }

    /** Binds the inflated views to the model and returns the root view. */
    public static View bindView(Context context, InflateResult inflated, Object model) {
        bind(context, inflated, model, null);
        return inflated.rootView;
    }

    static List<Binding> bind(Context context, InflateResult inflated, Object model, Object parentModel) {
        List<Binding> bindings = new ArrayList<>();
        for (View view : inflated.processedViews) {
            Map<String, String> statements = inflated.statements.get(view);
            List<String> names = new ArrayList<>();
            for (String first : FIRST) {
                if (statements.containsKey(first)) {
                    names.add(first);
                }
            }
            for (String name : statements.keySet()) {
                if (!FIRST.contains(name)) {
                    names.add(name);
                }
            }
            for (String name : names) {
                ViewAttribute<?, ?> attribute = getAttributeForView(view, name);
                if (attribute == null) {
                    Log.w("Binder", "no attribute " + name + " for " + view.getClass().getName());
                    continue;
                }
                IObservable<?> source = Statement.resolve(context, statements.get(name), model, parentModel);
                if (source != null) {
                    bindings.add(new Binding(source, attribute, model));
                }
            }
        }
        return bindings;
    }

    static void unbind(List<Binding> bindings) {
        if (bindings != null) {
            for (Binding binding : bindings) {
                binding.unbind();
            }
        }
    }

    /** The view's attribute of that name, made once per view by the registered providers. */
    @SuppressWarnings("unchecked")
    public static ViewAttribute<?, ?> getAttributeForView(View view, String attributeId) {
        Map<String, ViewAttribute<?, ?>> attributes = (Map<String, ViewAttribute<?, ?>>) view.getTag(ATTRIBUTES_TAG);
        if (attributes == null) {
            attributes = new HashMap<>();
            view.setTag(ATTRIBUTES_TAG, attributes);
        }
        ViewAttribute<?, ?> attribute = attributes.get(attributeId);
        if (attribute == null) {
            attribute = AttributeBinder.getInstance().createAttribute(view, attributeId);
            if (attribute != null) {
                attributes.put(attributeId, attribute);
            }
        }
        return attribute;
    }

    public static class InflateResult {
        public View rootView;
        public ArrayList<View> processedViews = new ArrayList<>();
        final Map<View, Map<String, String>> statements = new HashMap<>();
    }
}
