// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one value and notifies its observers inside set(), even when the value is equal to the old
 * one. Observers are held strongly: view bindings unsubscribe when their views are replaced.
 */
public class Observable<T> implements IObservable<T> {
    final Class<T> type;
    private T value;
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    public Observable(Class<T> type) {
        this.type = type;
    }

    protected Observable(Class<T> type, T initValue) {
        this.type = type;
        this.value = initValue;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public void set(T newValue) {
        value = newValue;
        notifyChanged();
    }

    public void notifyChanged() {
        Collection<Object> initiators = new ArrayList<>();
        initiators.add(this);
        for (Observer observer : observers) {
            observer.onPropertyChanged(this, initiators);
        }
    }

    @Override
    public void subscribe(Observer observer) {
        observers.addIfAbsent(observer);
    }

    @Override
    public void unsubscribe(Observer observer) {
        observers.remove(observer);
    }
}
