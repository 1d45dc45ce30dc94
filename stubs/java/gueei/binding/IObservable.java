// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

/** A value that observers can watch; set() always notifies, synchronously. */
public interface IObservable<T> {
    T get();

    void set(T newValue);

    void subscribe(Observer observer);

    void unsubscribe(Observer observer);
}
