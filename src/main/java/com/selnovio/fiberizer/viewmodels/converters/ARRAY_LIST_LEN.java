/*
 * Exposes the size of one bound ArrayListObservable as an Integer for data binding. The
 * constructor checks that exactly one dependent was given and registers this converter as a
 * collection observer on that list. After that, each add, remove or reset on the list calls
 * onPropertyChanged, which recalculates the value through calculateValue, and that just returns
 * the list's current size.
 */
package com.selnovio.fiberizer.viewmodels.converters;

import gueei.binding.CollectionChangedEventArg;
import gueei.binding.CollectionObserver;
import gueei.binding.Converter;
import gueei.binding.IObservable;
import gueei.binding.IObservableCollection;
import gueei.binding.collections.ArrayListObservable;

import java.util.Collection;

public class ARRAY_LIST_LEN extends Converter<Integer> implements CollectionObserver {

    final private String ERROR_MESSAGE = "ARRAY_LIST_LEN should be used with exactly one"
            + "ArrayListObservable param";

    public ARRAY_LIST_LEN(IObservable<?>[] dependents) {
        super(Integer.class, dependents);
        if (dependents.length != 1) {
            throw new IllegalStateException(ERROR_MESSAGE);
        }
        @SuppressWarnings("rawtypes") ArrayListObservable nodes =
                (ArrayListObservable) dependents[0];
        // The cast picks the collection-change overload of subscribe, because this class is both a
        // plain observer and a collection observer.
        nodes.subscribe((CollectionObserver) this);
    }

    @Override
    public Integer calculateValue(Object... args) throws Exception {
        if (args.length != 1) {
            throw new IllegalStateException(ERROR_MESSAGE);
        } else {
            final ArrayListObservable<Object> nodes = (ArrayListObservable<Object>) args[0];
            return nodes.size();
        }
    }

    @Override
    public void onCollectionChanged(IObservableCollection<?> sender,
                                    CollectionChangedEventArg args,
                                    Collection<Object> currentList) {
        // Any other action is ignored and causes no recalculation.
        switch (args.getAction()) {
            case Add:
            case Remove:
            case Reset:
                onPropertyChanged(sender, currentList);
                break;
        }
    }
}
