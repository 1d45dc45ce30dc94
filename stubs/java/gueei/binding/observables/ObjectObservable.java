// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.observables;

import gueei.binding.Observable;

/** Starts at null unless given a value. */
public class ObjectObservable extends Observable<Object> {
    public ObjectObservable() {
        super(Object.class);
    }

    public ObjectObservable(Object initValue) {
        super(Object.class, initValue);
    }
}
