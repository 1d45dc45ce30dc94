/*
 * Runs a two-pane settings screen: the left pane holds the category list and the right pane swaps
 * between one settings view model and its layout per category. The category to show is read from
 * StartScreenStorage, and each show method writes its category back before swapping the pane, so
 * the screen reopens on the last category shown. The constructor picks the panel once, then the
 * same selection runs again on every ShowItemSettings broadcast. The broadcast carries no
 * category, so a sender that wants another panel must store that category's position before
 * broadcasting. Some panels also get an initialization call after the swap.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.content.Context;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.storage.StartScreenStorage;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.fiberizer.viewmodels.fiberscope.ScopeSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.AboutSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.DataSourcesSettingsViewModel;
import com.selnovio.fiberizer.viewmodels.setting.DiagnosticSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.HelpSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.InterfaceSettingsViewModel;
import com.selnovio.fiberizer.viewmodels.setting.SaveSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.SettingScreenItem;
import com.selnovio.fiberizer.viewmodels.setting.SettingsCategoriesViewModel;
import com.selnovio.fiberizer.viewmodels.setting.measurement.MeasurementSettingsViewModel;
import com.selnovio.utils.observer.Subscriptions;

public class SettingsScreen extends Screen {
    private Context context;
    /**
     * Both the source and the sink of the selected category number; it is read in setLayoutSetting
     * and written by every show method.
     */
    private StartScreenStorage startScreenStorage;
    private final SettingsCategoriesViewModel settingsCategoriesViewModel;
    private final InterfaceSettingsViewModel interfaceSettingsViewModel;
    private final DataSourcesSettingsViewModel dataSourcesSettingsViewModel;
    private final MeasurementSettingsViewModel measurementSettingsViewModel;
    private final ScopeSettingViewModel scopeSettingViewModel;
    private final SaveSettingViewModel saveSettingViewModel;
    private final HelpSettingViewModel helpSettingViewModel;
    private final DiagnosticSettingViewModel diagnosticSettingViewModel;
    private final AboutSettingViewModel aboutSettingViewModel;
    /**
     * Collects the handle returned by weakSubscribe in subscribeToBroadcastCommands.
     */
    private final Subscriptions subscriptions = new Subscriptions();

    public SettingsScreen(Context context,
                          SettingsCategoriesViewModel settingsCategoriesViewModel,
                          InterfaceSettingsViewModel interfaceSettingsViewModel,
                          DataSourcesSettingsViewModel dataSourcesSettingsViewModel,
                          MeasurementSettingsViewModel measurementSettingsViewModel,
                          ScopeSettingViewModel scopeSettingViewModel,
                          SaveSettingViewModel saveSettingViewModel,
                          HelpSettingViewModel helpSettingViewModel,
                          DiagnosticSettingViewModel diagnosticSettingViewModel,
                          AboutSettingViewModel aboutSettingViewModel) {
        // The super call seeds the right pane with the interface panel; setLayoutSetting below
        // then switches it to whatever category is stored.
        super(settingsCategoriesViewModel, R.layout.settings_menu_panel,
                interfaceSettingsViewModel, R.layout.interface_settings_panel);
        this.context = context;
        // Storage comes from the application's storage provider rather than a constructor
        // argument, and it must be assigned before setLayoutSetting runs below.
        this.startScreenStorage = Application.current().getStorageProvider().provideStartScreenStorage();
        this.settingsCategoriesViewModel = settingsCategoriesViewModel;
        this.interfaceSettingsViewModel = interfaceSettingsViewModel;
        this.dataSourcesSettingsViewModel = dataSourcesSettingsViewModel;
        this.measurementSettingsViewModel = measurementSettingsViewModel;
        this.scopeSettingViewModel = scopeSettingViewModel;
        this.saveSettingViewModel = saveSettingViewModel;
        this.helpSettingViewModel = helpSettingViewModel;
        this.diagnosticSettingViewModel = diagnosticSettingViewModel;
        this.aboutSettingViewModel = aboutSettingViewModel;
        // Runs only after every view model field is assigned, because the show methods it
        // dispatches to dereference them.
        setLayoutSetting();
        subscribeToBroadcastCommands();
    }

    /**
     * Reads the stored number as an index into SettingScreenItem.values(), so the value must be a
     * valid ordinal; an out-of-range value throws ArrayIndexOutOfBoundsException. The show methods
     * store position(), so this round trip relies on position() matching the ordinal. For example,
     * a stored 2 selects values()[2], and the matching show method saves that item's position()
     * again.
     */
    public void setLayoutSetting() {
        SettingScreenItem item = SettingScreenItem.values()[startScreenStorage.getStartSettingScreen()];
        // The category list is marked as selected before the right pane is switched, keeping both
        // panes on the same item.
        settingsCategoriesViewModel.selectCategory(item);
        switch (item) {
            case INTERFACE:
                showInterface();
                break;
            case DATA_SOURCE:
                showDataSources();
                break;
            case MEASUREMENT:
                showMeasurement();
                break;
            case FIBER_SCOPE:
                showScope();
                break;
            case FILE_NAMING:
                showSave();
                break;
            case HELP:
                showHelp();
                break;
            case DIAGNOSTIC:
                showDiagnostic();
                break;
            case ABOUT:
                showAbout();
                break;
            // Reached only if SettingScreenItem gains a constant that none of the cases above
            // handles.
            default:
                throw new IllegalStateException("wrong settings category detected");
        }
    }

    /**
     * The handler ignores the event arguments and re-runs the stored-category selection, so the
     * panel shown depends only on what is in storage at that moment.
     */
    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.ShowItemSettings.weakSubscribe((s, o, bundle) -> {
            setLayoutSetting();
        }));
    }

    /**
     * Every show method follows the same order: persist the category, then set the right-pane view
     * model, then its layout id.
     */
    private void showInterface() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.INTERFACE.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, interfaceSettingsViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.interface_settings_panel);
    }

    /**
     * Beyond the swap, it refreshes the working directory and the current project each time this
     * panel is shown, including when it is selected again.
     */
    private void showDataSources() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.DATA_SOURCE.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, dataSourcesSettingsViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.data_sources_settings_panel);
        dataSourcesSettingsViewModel.setWorkingDirectory();
        dataSourcesSettingsViewModel.setProjectCurrent();
    }

    /**
     * initView runs after the swap on every selection, not only the first time.
     */
    private void showMeasurement() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.MEASUREMENT.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, measurementSettingsViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.measurement_settings_panel);
        measurementSettingsViewModel.initView();
    }

    /**
     * No initialization call here; the scope view model is shown in whatever state it already has.
     */
    private void showScope() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.FIBER_SCOPE.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, scopeSettingViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.scope_settings_panel);
    }

    /**
     * initView runs on every selection, after the pane already points at this view model.
     */
    private void showSave() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.FILE_NAMING.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, saveSettingViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.save_setting_panel);
        saveSettingViewModel.initView();
    }

    /**
     * Same pattern as the measurement panel: swap the pane, then call initView on every selection.
     */
    private void showHelp() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.HELP.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, helpSettingViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.help_setting_panel);
        helpSettingViewModel.initView();
    }

    /**
     * Shown without an initialization call.
     */
    private void showDiagnostic() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.DIAGNOSTIC.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, diagnosticSettingViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.diagnostic_settings_panel);
    }

    /**
     * Shown without an initialization call, like the scope and diagnostic panels.
     */
    private void showAbout() {
        startScreenStorage.saveStartSettingScreen(SettingScreenItem.ABOUT.position());
        AndroidBindingUtils.setIfDiffers(rightPanelVM, aboutSettingViewModel);
        AndroidBindingUtils.setIfDiffers(rightPanelLayoutId, R.layout.about_settings_panel);
    }
}
