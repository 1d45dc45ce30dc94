/*
 * Wraps one string in an observable Value for binding, and converts string or int arrays into
 * arrays of these wrappers, one per element in the same order.
 */
package com.selnovio.fiberizer.viewmodels;

import gueei.binding.observables.StringObservable;

public class StringViewModel {
    public final StringObservable Value = new StringObservable();

    public StringViewModel(String value) {
        Value.set(value);
    }

    public static StringViewModel[] toStringViewModelFromStrings(String[] values) {
        StringViewModel[] viewModels = new StringViewModel[values.length];
        for (int i = 0; i < viewModels.length; i++) {
            viewModels[i] = new StringViewModel(values[i]);
        }
        return viewModels;
    }

    /**
     * Each int becomes its decimal text, so 42 gives "42"; an empty array gives an empty result.
     */
    public static StringViewModel[] toStringViewModelFromIntegers(int[] values) {
        StringViewModel[] viewModels = new StringViewModel[values.length];
        for (int i = 0; i < viewModels.length; i++) {
            viewModels[i] = new StringViewModel(String.valueOf(values[i]));
        }
        return viewModels;
    }
}
