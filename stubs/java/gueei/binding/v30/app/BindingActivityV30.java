// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.v30.app;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import gueei.binding.Binder;

/** An Activity whose content is a layout named by an activity metadata xml, bound to a model. */
public class BindingActivityV30 extends Activity {
    private static final String NAMESPACE = "http://www.gueei.com/android-binding/";

    /**
     * Reads {@code <rootView binding:layoutId="@layout/..."/>} from the xml resource, inflates that
     * layout, binds it to the model and makes it the content view before returning.
     */
    protected void inflateAndBind(int xmlResId, Object model) {
        String layout = null;
        try (XmlResourceParser parser = getResources().getXml(xmlResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "rootView".equals(parser.getName())) {
                    layout = parser.getAttributeValue(NAMESPACE, "layoutId");
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("cannot read activity metadata", e);
        }
        if (layout == null || !layout.startsWith("@")) {
            throw new IllegalStateException("activity metadata has no rootView layoutId");
        }
        String name = layout.substring(1);
        int layoutId = name.matches("\\d+") ? Integer.parseInt(name)
                : getResources().getIdentifier(name, null, getPackageName());
        Binder.InflateResult inflated = Binder.inflateView(this, layoutId,
                findViewById(android.R.id.content), false);
        setContentView(Binder.bindView(this, inflated, model));
    }
}
