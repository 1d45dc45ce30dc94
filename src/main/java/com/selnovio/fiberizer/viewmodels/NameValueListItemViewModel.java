/*
 * Holds a name, a value and a colour as observables for one bound list row; the constructor sets
 * them once, and the fields stay public and reassignable.
 */
package com.selnovio.fiberizer.viewmodels;

import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

public class NameValueListItemViewModel {
    public StringObservable Name = new StringObservable();
    public StringObservable Value = new StringObservable();
    public IntegerObservable ColorListItem = new IntegerObservable();

    public NameValueListItemViewModel(String name, String value, int color) {
        this.Name.set(name);
        this.Value.set(value);
        this.ColorListItem.set(color);
    }
}
