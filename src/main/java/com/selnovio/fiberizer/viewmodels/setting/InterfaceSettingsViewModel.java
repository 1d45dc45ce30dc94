/*
 * Holds the chosen layout as two boolean observables, loaded from the LayoutTypePreference
 * integer. Whenever exactly one of them is set, the choice is written back and a restart command
 * is broadcast. The constructor reads before it subscribes, so loading the stored value triggers
 * no write and no broadcast.
 */
package com.selnovio.fiberizer.viewmodels.setting;

import android.content.SharedPreferences;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;

import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.observables.BooleanObservable;

import java.util.Collection;

public class InterfaceSettingsViewModel {
    /**
     * This class never sets it; a change to it only makes the observer re-save the current Tablet
     * or Handheld choice.
     */
    public final BooleanObservable AutomaticLayout = new BooleanObservable(false);
    public final BooleanObservable TabletLayout = new BooleanObservable(false);
    public final BooleanObservable HandheldLayout = new BooleanObservable(false);

    private Observer layoutTypeChangingObserver;

    public InterfaceSettingsViewModel(SharedPreferences preferences) {
        readLayoutType(preferences);
        subscribeToLayoutTypeChanges(preferences);
    }

    /**
     * Index 0 maps to TabletLayout and 1 to HandheldLayout. A stored 1 sets Handheld true and
     * Tablet false, and any value outside 0..2 throws.
     */
    private void readLayoutType(SharedPreferences preferences) {
        BooleanObservable[] layoutObservables = new BooleanObservable[]{TabletLayout, HandheldLayout};
        int layoutType = preferences.getInt("LayoutTypePreference", 0);

        // a stored 2 is shown as the first layout type
        if(layoutType == 2)
            layoutType = 0;

        if(layoutType < 0 || layoutType >= layoutObservables.length)
            throw new IllegalStateException("preferences contains wrong layout type");

        for(int i = 0; i < layoutObservables.length; i++)
            AndroidBindingUtils.setIfDiffers(layoutObservables[i], i == layoutType);
    }

    /**
     * Saves the first selected index, or 0 if none is selected. On device type 2 a Tablet choice
     * is stored as 2, which readLayoutType folds back to 0.
     */
    private void writeLayoutTypes(SharedPreferences preferences) {
        BooleanObservable[] layoutObservables = new BooleanObservable[]{TabletLayout, HandheldLayout};
        int pos = 0;
        for(int i = 0; i < layoutObservables.length; i++){
            if(layoutObservables[i].get()){
                pos = i;
                break;
            }
        }

        SharedPreferences.Editor editor = preferences.edit();

        if (Application.current().getTypeDevice() == 2 && pos == 0){
            editor.putInt("LayoutTypePreference", 2);
        } else {
            editor.putInt("LayoutTypePreference", pos);
        }

        // commit writes synchronously, so the value is stored before the restart broadcast goes
        // out.
        editor.commit();
    }

    private void showRestartMessageIfRequired() {
        BroadcastCommands.RestartAppChangedLayoutType.send(this);
    }

    private void subscribeToLayoutTypeChanges(final SharedPreferences preferences) {
        layoutTypeChangingObserver = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> iObservable, Collection<Object> collection) {
                // States with neither or both options set, such as midway through switching from
                // one to the other, are skipped, so only a single choice is ever saved.
                if (!(HandheldLayout.get() || TabletLayout.get()) || (HandheldLayout.get() && TabletLayout.get())) {
                    return;
                }
                writeLayoutTypes(preferences);
                showRestartMessageIfRequired();
            }
        };

        AutomaticLayout.subscribe(layoutTypeChangingObserver);
        TabletLayout.subscribe(layoutTypeChangingObserver);
        HandheldLayout.subscribe(layoutTypeChangingObserver);
    }
}
