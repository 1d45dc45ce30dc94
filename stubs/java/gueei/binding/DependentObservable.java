// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.util.Log;

import java.util.Collection;

/**
 * A read-only value computed from its dependents. A dependent's change marks it dirty and notifies;
 * the value is recomputed on the next get().
 */
public abstract class DependentObservable<T> extends Observable<T> implements Observer {
    private final IObservable<?>[] dependents;
    private boolean dirty = true;
    private T cached;

    public DependentObservable(Class<T> type, IObservable<?>... dependents) {
        super(type);
        this.dependents = dependents;
        for (IObservable<?> dependent : dependents) {
            dependent.subscribe(this);
        }
    }

    public abstract T calculateValue(Object... args) throws Exception;

    @Override
    public T get() {
        if (dirty) {
            dirty = false;
            Object[] args = new Object[dependents.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = dependents[i].get();
            }
            try {
                cached = calculateValue(args);
            } catch (Exception e) {
                Log.w("Binder", getClass().getName() + ".calculateValue failed", e);
                cached = null;
            }
        }
        return cached;
    }

    @Override
    public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
        dirty = true;
        notifyChanged();
    }

    /** Stops listening to the dependents (and nested converters) of a converter the binder made. */
    void detach() {
        for (IObservable<?> dependent : dependents) {
            dependent.unsubscribe(this);
            if (this instanceof CollectionObserver && dependent instanceof gueei.binding.collections.ArrayListObservable) {
                ((gueei.binding.collections.ArrayListObservable<?>) dependent).unsubscribe((CollectionObserver) this);
            }
            if (dependent instanceof Converter) {
                ((Converter<?>) dependent).detach();
            }
        }
    }
}
