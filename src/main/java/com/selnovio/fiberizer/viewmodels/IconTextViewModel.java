package com.selnovio.fiberizer.viewmodels;

import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

/**
 * A list row with an icon (drawable resource id, 0 for none) and a text.
 */
public class IconTextViewModel {
    public final IntegerObservable Icon = new IntegerObservable();
    public final StringObservable Text = new StringObservable();

    public IconTextViewModel(int iconResId, String text) {
        Icon.set(iconResId);
        Text.set(text);
    }
}
