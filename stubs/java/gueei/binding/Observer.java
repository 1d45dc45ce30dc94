// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding;

import java.util.Collection;

public interface Observer {
    void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators);
}
