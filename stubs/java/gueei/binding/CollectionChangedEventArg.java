// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import java.util.List;

public class CollectionChangedEventArg {
    public enum Action { Add, Remove, Replace, Reset }

    private final Action action;
    private final List<?> oldItems;

    public CollectionChangedEventArg(Action action, List<?> oldItems) {
        this.action = action;
        this.oldItems = oldItems;
    }

    public Action getAction() {
        return action;
    }

    /** The items the change took out of the list; null when it took none. */
    public List<?> getOldItems() {
        return oldItems;
    }
}
