/*
 * Binds a byte array to a PDF viewer: the provider creates an attribute only for pdfBuffer on a
 * PdfView.
 */
package com.selnovio.fiberizer.bindingproviders;

import android.view.View;

import com.radaee.viewlib.PdfView;

import gueei.binding.ViewAttribute;
import gueei.binding.bindingProviders.BindingProvider;

/** PDF view attribute pdfBuffer: a byte[] PDF document is opened, null closes the view. */
public class PdfViewBindingProvider extends BindingProvider {

    @Override
    public ViewAttribute<?, ?> createAttributeForView(View view, String attributeId) {
        // Returning null means this provider creates no attribute for the pair.
        if (!(view instanceof PdfView) || !attributeId.equals("pdfBuffer")) {
            return null;
        }
        return new ViewAttribute<PdfView, byte[]>((PdfView) view) {
            @Override
            protected void doSetAttributeValue(Object newValue) {
                // Any other value, null included, closes the view instead of failing.
                if (newValue instanceof byte[]) {
                    view.open((byte[]) newValue);
                } else {
                    view.close();
                }
            }
        };
    }
}
