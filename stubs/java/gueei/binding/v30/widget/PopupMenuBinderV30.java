// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.v30.widget;

import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.PopupMenu;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import gueei.binding.Command;

/** Fills a PopupMenu from a menu resource whose items name view-model commands in binding:onClick. */
public class PopupMenuBinderV30 {
    private static final String NAMESPACE = "http://www.gueei.com/android-binding/";
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** Clicking an item runs its command as Invoke(null, menuItem). */
    public void createPopupMenu(View anchor, PopupMenu popup, int menuRes, final Object viewModel) {
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        final SparseArray<String> commands = new SparseArray<>();
        try (XmlResourceParser parser = anchor.getResources().getXml(menuRes)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String command = event == XmlPullParser.START_TAG && "item".equals(parser.getName())
                        ? parser.getAttributeValue(NAMESPACE, "onClick") : null;
                if (command != null) {
                    commands.put(parser.getAttributeResourceValue(ANDROID, "id", 0), command.trim());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("cannot read menu", e);
        }
        popup.setOnMenuItemClickListener(item -> {
            String name = commands.get(item.getItemId());
            if (name == null) {
                return false;
            }
            try {
                Object command = viewModel.getClass().getField(name).get(viewModel);
                if (command instanceof Command) {
                    ((Command) command).InvokeCommand(null, item);
                    return true;
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.w("Binder", "unknown command " + name);
            }
            return false;
        });
    }
}
