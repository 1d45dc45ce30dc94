// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An action bound to a view event. The binder calls InvokeCommand, which tells listeners after. */
public abstract class Command {
    private final List<CommandListener> listeners = new CopyOnWriteArrayList<>();

    public abstract void Invoke(View view, Object... args);

    public void InvokeCommand(View view, Object... args) {
        Invoke(view, args);
        for (CommandListener listener : listeners) {
            listener.onAfterInvoke(this, view, args);
        }
    }

    public void addCommandListener(CommandListener listener) {
        listeners.add(listener);
    }

    public void removeCommandListener(CommandListener listener) {
        listeners.remove(listener);
    }

    public interface CommandListener {
        void onAfterInvoke(Command command, View view, Object... args);
    }
}
