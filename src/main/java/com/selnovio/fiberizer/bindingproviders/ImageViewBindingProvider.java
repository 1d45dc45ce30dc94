package com.selnovio.fiberizer.bindingproviders;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

/**
 * ImageView attribute imageOrColor: a Bitmap or Drawable is shown as is, an Integer is an ARGB
 * colour filling the view (not a resource id), and null shows nothing.
 */
public class ImageViewBindingProvider extends BindingProvider {

    @Override
    public ViewAttribute<?, ?> createAttributeForView(View view, String attributeId) {
        if (!(view instanceof ImageView) || !attributeId.equals("imageOrColor")) {
            return null;
        }
        return new ViewAttribute<ImageView, Object>((ImageView) view) {
            @Override
            protected void doSetAttributeValue(Object newValue) {
                if (newValue instanceof Bitmap) {
                    view.setImageBitmap((Bitmap) newValue);
                } else if (newValue instanceof Integer) {
                    view.setImageDrawable(new ColorDrawable((Integer) newValue));
                } else {
                    view.setImageDrawable(newValue instanceof Drawable ? (Drawable) newValue : null);
                }
            }
        };
    }
}
