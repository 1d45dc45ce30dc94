// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.collections;

import gueei.binding.CollectionChangedEventArg;
import gueei.binding.CollectionChangedEventArg.Action;
import gueei.binding.CollectionObserver;
import gueei.binding.IObservableCollection;
import gueei.binding.Observer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that tells its collection observers about each change, and its plain observers when
 * notifyChanged() reports contents changed in place.
 */
public class ArrayListObservable<T> extends AbstractList<T> implements IObservableCollection<T> {
    private final List<T> items = new ArrayList<>();
    private final CopyOnWriteArrayList<CollectionObserver> collectionObservers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    /**
     * The type argument is ignored and kept nowhere in this stub, unlike Android-Binding, whose
     * ArrayListObservable keeps it as the list's component type.
     */
    public ArrayListObservable(Class<T> type) {
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, T element) {
        items.add(index, element);
        modCount++;
        notifyCollection(Action.Add, null);
    }

    @Override
    public T set(int index, T element) {
        T old = items.set(index, element);
        notifyCollection(Action.Replace, Collections.singletonList(old));
        return old;
    }

    @Override
    public T remove(int index) {
        T old = items.remove(index);
        modCount++;
        notifyCollection(Action.Remove, Collections.singletonList(old));
        return old;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = items.addAll(c);
        modCount++;
        notifyCollection(Action.Add, null);
        return changed;
    }

    @Override
    public void clear() {
        List<T> old = new ArrayList<>(items);
        items.clear();
        modCount++;
        notifyCollection(Action.Reset, old);
    }

    public void setArray(T[] newItems) {
        setAll(Arrays.asList(newItems));
    }

    public void setAll(Collection<? extends T> newItems) {
        List<T> copy = new ArrayList<>(newItems);
        List<T> old = new ArrayList<>(items);
        items.clear();
        items.addAll(copy);
        modCount++;
        notifyCollection(Action.Reset, old);
    }

    /** The list itself, so converters receive it as their argument. */
    @Override
    public Object get() {
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void set(Object newValue) {
        setAll((Collection<? extends T>) newValue);
    }

    public void notifyChanged() {
        Collection<Object> initiators = new ArrayList<>();
        initiators.add(this);
        for (Observer observer : observers) {
            observer.onPropertyChanged(this, initiators);
        }
    }

    private void notifyCollection(Action action, List<T> oldItems) {
        CollectionChangedEventArg arg = new CollectionChangedEventArg(action, oldItems);
        Collection<Object> initiators = new ArrayList<>();
        initiators.add(this);
        for (CollectionObserver observer : collectionObservers) {
            observer.onCollectionChanged(this, arg, initiators);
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

    public void subscribe(CollectionObserver observer) {
        collectionObservers.addIfAbsent(observer);
    }

    public void unsubscribe(CollectionObserver observer) {
        collectionObservers.remove(observer);
    }
}
