// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;

/** Joins one source (a view-model observable or a constant) to one view attribute. */
final class Binding implements Observer {
    private static Handler mainHandler;
    private final IObservable<?> source;
    private final ViewAttribute<?, ?> attribute;
    private boolean applying;

    Binding(IObservable<?> source, ViewAttribute<?, ?> attribute, Object model) {
        this.source = source;
        this.attribute = attribute;
        attribute.binding = this;
        attribute.model = model;
        source.subscribe(this);
        apply();
    }

    @Override
    public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply();
        } else {
            synchronized (Binding.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(this::apply);
        }
    }

    /** Model to view; what the view reports back meanwhile is not written to the model. */
    private void apply() {
        if (attribute.binding != this) {
            return;
        }
        applying = true;
        try {
            attribute.doSetAttributeValue(source.get());
        } finally {
            applying = false;
        }
    }

    /** View to model, only into a plain observable of a fitting type (never a computed one). */
    @SuppressWarnings("unchecked")
    void fromView() {
        if (applying || !(source instanceof Observable) || source instanceof DependentObservable) {
            return;
        }
        Observable<Object> target = (Observable<Object>) source;
        Object value = attribute.get();
        if (value == null || target.type.isInstance(value)) {
            target.set(value);
        }
    }

    void unbind() {
        source.unsubscribe(this);
        if (source instanceof Converter) {
            ((Converter<?>) source).detach();
        }
        if (attribute.binding == this) {
            attribute.binding = null;
            attribute.onUnbind();
        }
    }
}
