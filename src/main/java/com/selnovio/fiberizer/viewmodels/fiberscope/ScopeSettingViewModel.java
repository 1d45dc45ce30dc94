/*
 * Binds the fiberscope settings screen to ScopeStorage. The auto-connect checkbox is loaded from
 * storage and written back on each change through a subscription. The profile list is rebuilt by
 * updateAnalysisProfiles at construction and whenever an AnalysisProfileDialog reports an update.
 * Each rebuild also hands the stored list to FiberAnalyser and broadcasts UpdateFiberParams, so
 * row positions match the stored list's order, which EditAnalysisProfile relies on.
 */
package com.selnovio.fiberizer.viewmodels.fiberscope;

import android.content.Context;
import android.view.View;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberanalyser.model.AnalysisParam;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.storage.ScopeStorage;
import com.selnovio.gui.AnalysisProfileDialog;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.Collection;
import java.util.List;

/**
 * Fiberscope settings: connecting a plugged-in USB scope by itself, and the user's own analysis
 * profiles. The stored profiles go to FiberAnalyser at construction and after each add or edit, and
 * UpdateFiberParams tells the fiberscope panel to list them again.
 */
public class ScopeSettingViewModel {
    private Context context;
    private ScopeStorage scopeStorage;

    /**
     * A row of the profile list. For example, short name A and full name Alpha display as "A -
     * Alpha".
     */
    public static class AnalysisProfileViewModel {
        public final StringObservable Name = new StringObservable();

        public AnalysisProfileViewModel(AnalysisParam param) {
            Name.set(param.shortName + " - " + param.fullName);
        }
    }

    public final BooleanObservable AutoConnectUsbChecked = new BooleanObservable();

    public final ArrayListObservable<AnalysisProfileViewModel> AnalysisProfiles =
            new ArrayListObservable<>(AnalysisProfileViewModel.class);

    /**
     * Shared by the add and edit dialogs, so a save in either refreshes the rows, the analyser and
     * the fiberscope panel.
     */
    private final AnalysisProfileDialog.Callback profilesUpdated = new AnalysisProfileDialog.Callback() {
        @Override
        public void onUpdate() {
            updateAnalysisProfiles();
        }
    };

    public final Command AddAnalysisProfile = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            AnalysisProfileDialog.createAddAnalysisProfileDialog(context, profilesUpdated);
        }
    };

    /**
     * args[0] is the clicked row's view model; its position is the profile's index in the stored list.
     */
    public final Command EditAnalysisProfile = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // indexOf compares rows with equals. It gives -1 when the row is no longer in the
            // list, for example after a rebuild replaced every row, and then no dialog opens.
            int position = AnalysisProfiles.indexOf(args[0]);
            if (position >= 0) {
                AnalysisProfileDialog.createEditAnalysisProfileDialog(context, position, profilesUpdated);
            }
        }
    };

    public ScopeSettingViewModel(Context context) {
        this.context = context;
        scopeStorage = Application.current().getStorageProvider().provideScopeStorage();

        // Set before subscribing, so loading the stored value does not trigger a save of that same
        // value.
        AutoConnectUsbChecked.set(scopeStorage.isAutoConnectUsb());
        AutoConnectUsbChecked.subscribe(new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> prop, Collection<Object> initiators) {
                scopeStorage.saveAutoConnectUsb(AutoConnectUsbChecked.get());
            }
        });

        // Runs the analyser update and broadcast once on opening, not only after edits.
        updateAnalysisProfiles();
    }

    private void updateAnalysisProfiles() {
        List<AnalysisParam> params = scopeStorage.getCustomAnalysisParamList();
        AnalysisProfileViewModel[] rows = new AnalysisProfileViewModel[params.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new AnalysisProfileViewModel(params.get(i));
        }
        // Replaces all rows at once with the freshly built array.
        AnalysisProfiles.setArray(rows);

        // The analyser gets the same list the rows were built from, so row index and analyser
        // order agree.
        FiberAnalyser.setCustomAnalysisParamList(params);
        BroadcastCommands.UpdateFiberParams.send(context);
    }
}
