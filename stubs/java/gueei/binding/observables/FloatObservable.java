// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.observables;

import gueei.binding.Observable;

/** Starts at null unless given a value. */
public class FloatObservable extends Observable<Float> {
    public FloatObservable() {
        super(Float.class);
    }

    public FloatObservable(Float initValue) {
        super(Float.class, initValue);
    }
}
