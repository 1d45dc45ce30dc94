// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.observables;

import gueei.binding.Observable;

/** Starts at null unless given a value. */
public class IntegerObservable extends Observable<Integer> {
    public IntegerObservable() {
        super(Integer.class);
    }

    public IntegerObservable(Integer initValue) {
        super(Integer.class, initValue);
    }
}
