// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

/**
 * A statement function, e.g. NOT(InterfaceBlocked). The binder builds subclasses by reflection
 * through their public (IObservable<?>[]) constructor.
 */
public abstract class Converter<T> extends DependentObservable<T> {
    public Converter(Class<T> type, IObservable<?>[] dependents) {
        super(type, dependents);
    }
}
