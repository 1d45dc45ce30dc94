// Stand-in for the Android-Binding library (gueei.binding), written from this app's calls.
package gueei.binding.labs;

import android.os.Bundle;

public interface EventSubscriber {
    void onEventTriggered(String eventName, Object sender, Bundle data);
}
