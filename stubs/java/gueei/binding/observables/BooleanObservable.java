// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.observables;

import gueei.binding.Observable;

/** Starts at null unless given a value. */
public class BooleanObservable extends Observable<Boolean> {
    public BooleanObservable() {
        super(Boolean.class);
    }

    public BooleanObservable(Boolean initValue) {
        super(Boolean.class, initValue);
    }
}
