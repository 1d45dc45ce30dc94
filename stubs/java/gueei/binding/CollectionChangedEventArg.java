// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

public class CollectionChangedEventArg {
    public enum Action { Add, Remove, Replace, Reset }

    private final Action action;

    public CollectionChangedEventArg(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
