/*
 * Turns a bound String into its length for data binding: no argument or null gives 0, and "abc"
 * gives 3.
 */
package com.selnovio.fiberizer.viewmodels.converters;

import gueei.binding.Converter;
import gueei.binding.IObservable;

public class STRING_LEN extends Converter<Integer> {

    public STRING_LEN(IObservable<?>[] dependents) {
        super(Integer.class, dependents);
    }

    @Override
    public Integer calculateValue(Object... args) throws Exception {
        if (args.length < 1 || args[0] == null) {
            return 0;
        } else {
            return ((String) args[0]).length();
        }
    }
}
