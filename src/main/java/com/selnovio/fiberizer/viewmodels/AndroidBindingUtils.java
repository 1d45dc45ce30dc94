package com.selnovio.fiberizer.viewmodels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.util.Objects;

import gueei.binding.Binder;
import gueei.binding.IObservable;

public final class AndroidBindingUtils {

    private AndroidBindingUtils() {
    }

    /**
     * Sets the value only when it differs (by equals) from the current one, so observers are not
     * notified of a value they already have.
     */
    public static <T> void setIfDiffers(IObservable<T> observable, T value) {
        if (!Objects.equals(observable.get(), value)) {
            observable.set(value);
        }
    }

    /**
     * Inflates the layout, binds it to the view model and makes it the dialog's content.
     */
    public static void inflateAndBind(Dialog dialog, Context context, int layoutId, Object viewModel) {
        Binder.InflateResult result = Binder.inflateView(context, layoutId, null, false);
        dialog.setContentView(Binder.bindView(context, result, viewModel));
    }

    /**
     * Binds an inflated layout to the view model and makes it the dialog's view.
     */
    public static void bindDialog(AlertDialog.Builder builder, Context context, Binder.InflateResult result, Object viewModel) {
        builder.setView(Binder.bindView(context, result, viewModel));
    }
}
