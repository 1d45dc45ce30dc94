/*
 * Shows one saved scope picture and its pass/fail summary. replaceDocument stores the document,
 * and refreshView derives everything from its bytes: the name, a decoded bitmap, and a FiberTable
 * read from the JPEG. The table's overall status sets the title text and colour, and its four zone
 * flags each pick an OK or error icon. The activity serves as the Context for every string, colour
 * and drawable lookup.
 */
package com.selnovio.fiberizer.viewmodels.fiberscope;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberanalyser.FiberTable;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.ScopeDocument;

import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

import java.nio.ByteBuffer;

/**
 * Right panel of the scope document screen: a saved scope JPEG and the analysis table kept in its
 * metadata, shown as the fiberscope image panel shows a live result.
 */
public class ScopePanelViewModel {
    /**
     * Used as the Context for every resource lookup in refreshView.
     */
    private Activity activity;
    /**
     * Null until replaceDocument is called; refreshView does nothing while it is null.
     */
    private ScopeDocument document;

    public final StringObservable Name = new StringObservable("");
    public final ObjectObservable Image = new ObjectObservable(null);
    public final StringObservable TableTitleText = new StringObservable("");
    /**
     * Holds a Drawable or null; null clears the icon.
     */
    public final ObjectObservable TableTitleStatus = new ObjectObservable(null);
    public final ObjectObservable TableTitle1 = new ObjectObservable(null);
    public final ObjectObservable TableTitle2 = new ObjectObservable(null);
    public final ObjectObservable TableTitle3 = new ObjectObservable(null);
    public final ObjectObservable TableTitle4 = new ObjectObservable(null);
    /**
     * A resolved colour int, not a resource id; refreshView converts the resource through
     * ContextCompat before setting it.
     */
    public final IntegerObservable TableTitleColor = new IntegerObservable();

    public ScopePanelViewModel(Activity activity) {
        this.activity = activity;
    }

    public void replaceDocument(ScopeDocument document) {
        this.document = document;
        refreshView();
    }

    /**
     * Shows the current document again, e.g. once the panel is bound anew. A JPEG without an analysis
     * shows the picture with an empty table.
     */
    public void refreshView() {
        if (document == null) {
            return;
        }
        byte[] jpeg = document.getData();
        Name.set(document.getNameWithoutExtension());
        // Decoded again on each refresh from the raw JPEG bytes; the analysis below is read from
        // the same bytes.
        Image.set(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

        FiberTable table = FiberAnalyser.getDataForTableFromJpeg(ByteBuffer.wrap(jpeg));
        // With no analysis in the metadata, the title says so in red and all five icons are
        // cleared, so none from a previous document remain.
        if (table == null) {
            TableTitleText.set(activity.getString(R.string.report_no_scope_analysis));
            TableTitleColor.set(ContextCompat.getColor(activity, R.color.red_scope_text_color));
            TableTitleStatus.set(null);
            TableTitle1.set(null);
            TableTitle2.set(null);
            TableTitle3.set(null);
            TableTitle4.set(null);
            return;
        }
        // Both icons are looked up once per refresh and shared by the five icon fields.
        Drawable scopeOk = ContextCompat.getDrawable(activity, R.drawable.scope_ok);
        Drawable scopeError = ContextCompat.getDrawable(activity, R.drawable.scope_error);
        // Only the exact text PASS counts as a pass; any other status text gets the red colour and
        // the error icon.
        boolean pass = table.status.equals("PASS");
        TableTitleText.set(table.status);
        TableTitleColor.set(ContextCompat.getColor(activity,
                pass ? R.color.green_scope_text_color : R.color.red_scope_text_color));
        TableTitleStatus.set(pass ? scopeOk : scopeError);
        // Each zone icon follows its own flag, independent of the overall status.
        TableTitle1.set(table.isACorePass ? scopeOk : scopeError);
        TableTitle2.set(table.isBCladdingPass ? scopeOk : scopeError);
        TableTitle3.set(table.isCAdhesivePass ? scopeOk : scopeError);
        TableTitle4.set(table.isDContactPass ? scopeOk : scopeError);
    }
}
