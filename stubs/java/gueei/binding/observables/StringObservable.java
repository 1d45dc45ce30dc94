// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.observables;

import gueei.binding.Observable;

/** Starts at null unless given a value. */
public class StringObservable extends Observable<String> {
    public StringObservable() {
        super(String.class);
    }

    public StringObservable(String initValue) {
        super(String.class, initValue);
    }
}
