// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

/** An observable list; its get() returns the list itself. */
public interface IObservableCollection<T> extends IObservable<Object>, Iterable<T> {
}
