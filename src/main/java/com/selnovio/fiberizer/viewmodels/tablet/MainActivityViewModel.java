/*
 * Drives the tablet main screen. It holds one instance of each Screen and shows a screen by
 * copying that screen's left and right view models and layout ids into four bound observables. The
 * first screen comes from a stored start screen index. Newly selected documents are routed by a
 * Visitor to the matching document screen, and broadcast commands move the filesystem view or
 * switch measurement screens. currScreen records what is on display, while currDocumentScreen
 * remembers the last document screen so the file tab can return to it.
 */
package com.selnovio.fiberizer.viewmodels.tablet;

import android.os.Bundle;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.DocumentsSelector;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.LinkMapDocument;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.PowerMeterDocument;
import com.selnovio.fiberizer.document.ReportDocument;
import com.selnovio.fiberizer.document.ScopeDocument;
import com.selnovio.fiberizer.document.Visitor;
import com.selnovio.fiberizer.storage.StartScreenStorage;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.fiberizer.viewmodels.Backable;
import com.selnovio.fiberizer.viewmodels.EventsPanelViewModel;
import com.selnovio.fiberizer.viewmodels.InfoPanelViewModel;
import com.selnovio.fiberizer.viewmodels.ScreenItem;
import com.selnovio.fiberizer.viewmodels.fiberscope.ScopePanelViewModel;
import com.selnovio.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementScreen;
import com.selnovio.utils.KeyboardUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Observable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;

/**
 * Also acts as the UI blocker through InterfaceBlocked, and as the back handler by delegating to
 * the left panel.
 */
public class MainActivityViewModel implements DocumentsSelector.DocumentSelectionObserver, UserInteractionBlocker,
        Backable {
    /**
     * Each panel is a pair, the view model object and the layout resource it is shown with;
     * showScreen updates both pairs together.
     */
    public final Observable<Object> LeftPanel = new Observable<Object>(Object.class);
    public final IntegerObservable LeftPanelLayoutId = new IntegerObservable();

    public final Observable<Object> RightPanel = new Observable<Object>(Object.class);
    public final IntegerObservable RightPanelLayoutId = new IntegerObservable();

    /**
     * Starts false; blockInteraction sets it, unblockInteraction clears it, and isBlockInteraction
     * reads it.
     */
    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);

    /**
     * currScreen is the screen on display. currDocumentScreen is set only by showDocumentScreen,
     * so it stays null until such a screen is opened, and the measurement screens never become it.
     */
    private Screen currScreen;
    private Screen currDocumentScreen;

    /**
     * Keeps the document selection and broadcast command subscriptions made in the constructor.
     */
    private Subscriptions subscriptions = new Subscriptions();

    private final FilesystemSorDocumentScreen filesystemSorDocumentScreen;
    private final MeasurementSorDocumentScreen measurementSorDocumentScreen;
    private final FilesystemReportDocumentScreen fileSystemReportDocumentScreen;
    private final MeasurementReportDocumentScreen measurementReportDocumentScreen;
    private final ScopeDocumentScreen scopeDocumentScreen;
    private final PowerMeterDocumentScreen powerMeterDocumentScreen;
    private final LinkMapDocumentScreen linkMapDocumentScreen;
    private final ReportScreen reportScreen;
    private final FiberscopeScreen fiberscopeScreen;
    private final PowermeterMeasurementScreen powermeterMeasurementScreen;
    private final SettingsScreen settingsScreen;
    private MainActivity mainActivity;

    private StartScreenStorage startScreenStorage;

    public MainActivityViewModel(
            FilesystemSorDocumentScreen filesystemDocumentScreen,
            MeasurementSorDocumentScreen measurementSorDocumentScreen,
            FilesystemReportDocumentScreen fileSystemReportDocumentScreen,
            MeasurementReportDocumentScreen measurementReportDocumentScreen,
            ScopeDocumentScreen scopeDocumentScreen,
            PowerMeterDocumentScreen powerMeterDocumentScreen,
            LinkMapDocumentScreen linkMapDocumentScreen,
            ReportScreen reportScreen,
            FiberscopeScreen fiberscopeScreen,
            PowermeterMeasurementScreen powermeterMeasurementScreen,
            SettingsScreen settingsScreen,
            DocumentsSelector documentsSelector,
            MainActivity activity) {
        // One observer is shared by every screen. A change from a screen that is not on display is
        // ignored here; showScreen reads that screen's panels again when it is next shown.
        Screen.Observer screenSubscriber = s -> {
            if (s == currScreen) {
                // if the screen is the current screen - show it again immediately
                showScreen(s);
            }
        };
        this.filesystemSorDocumentScreen = filesystemDocumentScreen;
        filesystemSorDocumentScreen.subscribeToChanges(screenSubscriber);
        this.measurementSorDocumentScreen = measurementSorDocumentScreen;
        measurementSorDocumentScreen.subscribeToChanges(screenSubscriber);

        this.fileSystemReportDocumentScreen = fileSystemReportDocumentScreen;
        fileSystemReportDocumentScreen.subscribeToChanges(screenSubscriber);
        this.measurementReportDocumentScreen = measurementReportDocumentScreen;
        measurementReportDocumentScreen.subscribeToChanges(screenSubscriber);

        this.scopeDocumentScreen = scopeDocumentScreen;
        scopeDocumentScreen.subscribeToChanges(screenSubscriber);
        this.powerMeterDocumentScreen = powerMeterDocumentScreen;
        powerMeterDocumentScreen.subscribeToChanges(screenSubscriber);
        this.linkMapDocumentScreen = linkMapDocumentScreen;
        linkMapDocumentScreen.subscribeToChanges(screenSubscriber);

        this.reportScreen = reportScreen;
        reportScreen.subscribeToChanges(screenSubscriber);

        this.fiberscopeScreen = fiberscopeScreen;
        fiberscopeScreen.subscribeToChanges(screenSubscriber);

        this.powermeterMeasurementScreen = powermeterMeasurementScreen;
        powermeterMeasurementScreen.subscribeToChanges(screenSubscriber);

        this.settingsScreen = settingsScreen;
        settingsScreen.subscribeToChanges(screenSubscriber);

        mainActivity = activity;

        subscriptions.add(documentsSelector.weakSubscribeToDocumentSelection(this));

        // Must be set before startScreen, which reads the start screen index from it.
        startScreenStorage = Application.current().getStorageProvider().provideStartScreenStorage();
        startScreen();

        subscribeToBroadcastCommands();
    }

    public void startScreen() {
        KeyboardUtils.hideSoftInput(mainActivity);
        // The stored value is used as a ScreenItem ordinal; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        ScreenItem currentScreen = ScreenItem.values()[startScreenStorage.getStartScreen()];
        switch (currentScreen) {
            case REPORT:
                showScreen(reportScreen);
                break;
            case FILE:
                // FILE returns to the last document screen, or to the filesystem trace screen if
                // none has been shown.
                showCurrDocumentScreen();
                break;
            case MEASUREMENT:
                showMeasurementScreen();
                break;
            case FIBER_SCOPE:
                showScreen(fiberscopeScreen);
                fiberscopeScreen.fiberscopePanelViewModel.setAnalysisSetup();
                break;
            case POWER_METER:
                showScreen(powermeterMeasurementScreen);
                break;
            case SETTING:
                showScreen(settingsScreen);
                break;
            // Any ScreenItem value not listed above opens the filesystem trace screen.
            default:
                showScreen(filesystemSorDocumentScreen);
                break;
        }
    }

    /**
     * The report variant is chosen only for a current document that has the measurement scheme and
     * is not dirty. Every other case, including no current document, gets the trace variant.
     */
    private void showMeasurementScreen() {
        Document currentDoc = Application.current().getDocumentsList().getCurrentDocument();
        if (currentDoc != null) {
            boolean isMeasurement = "com-selnovio-measurement"
                    .equals(currentDoc.getScheme());
            boolean isDirty = currentDoc.isDirty();
            if (isMeasurement && !isDirty) {
                showScreen(measurementReportDocumentScreen);
            } else {
                showScreen(measurementSorDocumentScreen);
            }
        } else {
            showScreen(measurementSorDocumentScreen);
        }
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.ShowNodeForUrl.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String name, Object sender, Bundle params) {
                // The node to open comes from the bundle's "Url" string.
                filesystemSorDocumentScreen
                        .showNodeForUrl(params.getString("Url"));

            }
        }));

        subscriptions.add(BroadcastCommands.ReplaceFileSystem.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String name, Object sender, Bundle params) {
                // Both filesystem-backed screens go back to their root folder, each clearing
                // copied nodes when the first is an AbstractEntity.
                filesystemSorDocumentScreen.showRootNode();
                fileSystemReportDocumentScreen.showRootNode();
            }
        }));

        subscriptions.add(BroadcastCommands.ShowMeasurementSorDocument.weakSubscribe(
                new EventSubscriber() {
                    @Override
                    public void onEventTriggered(String s, Object o, Bundle bundle) {
                        // The switch happens only while the measurement report is on display; on
                        // any other screen the command is ignored.
                        if (currScreen instanceof MeasurementReportDocumentScreen) {
                            showScreen(measurementSorDocumentScreen);
                        }
                    }
                }));
    }

    private void showScreen(Screen s) {
        // Info and event panels are refreshed before the observables are set. The panel-specific
        // refreshes further down run after the new view models are bound and currScreen is
        // updated.
        if (s.getLeftPanelVM() instanceof InfoPanelViewModel) {
            ((InfoPanelViewModel) s.getLeftPanelVM()).updateInfo();
        }
        if (s.getLeftPanelVM() instanceof EventsPanelViewModel) {
            ((EventsPanelViewModel) s.getLeftPanelVM()).updateUnitOfLength();
        }
        if (s instanceof SettingsScreen) {
            ((SettingsScreen) s).setLayoutSetting();
        }
        AndroidBindingUtils.setIfDiffers(LeftPanel, s.getLeftPanelVM());
        AndroidBindingUtils.setIfDiffers(LeftPanelLayoutId, s.getLeftPanelLayoutId());

        AndroidBindingUtils.setIfDiffers(RightPanel, s.getRightPanelVM());
        AndroidBindingUtils.setIfDiffers(RightPanelLayoutId, s.getRightPanelLayoutId());
        // screenSubscriber compares against this value, so it is updated before the refreshes
        // below run.
        currScreen = s;
        // Read once here; only the measurement branch uses it.
        Document currDoc = Application.current().getDocumentsList().getCurrentDocument();
        if (s instanceof FiberscopeScreen) {
            fiberscopeScreen.fiberscopePanelViewModel.setAnalysisSetup();
            fiberscopeScreen.fiberscopeImagePanelViewModel.setData();
        }
        if (s instanceof ScopeDocumentScreen) {
            ((ScopePanelViewModel) s.getRightPanelVM()).refreshView();
        }
        if (s.getLeftPanelVM() instanceof EventsPanelViewModel) {
            ((EventsPanelViewModel) s.getLeftPanelVM()).replaceEventPanel();
        }
        // For a measurement panel, its control parameters are refreshed and
        // MeasurementUpdateControl is broadcast. ClearTraceView is also sent when a current
        // document exists and is not a MeasResultsDocument.
        if (s.getLeftPanelVM() instanceof MeasurementPanelViewModel) {
            ((MeasurementPanelViewModel) s.getLeftPanelVM()).updateMeasurementControlParams();
            BroadcastCommands.MeasurementUpdateControl.send(this);
            if (currDoc != null && !(currDoc instanceof MeasResultsDocument)) {
                BroadcastCommands.ClearTraceView.send(this);
            }
        }
        // The link map is redrawn with restore set to true each time its screen is shown.
        if (s instanceof LinkMapDocumentScreen) {
            ((LinkMapDocumentViewModel) s.getRightPanelVM()).restoreDocument(mainActivity);
        }
        // The cast requires both power meter screens to have a PowerMeterViewerAbstr on the right.
        if ((s instanceof PowerMeterDocumentScreen || s instanceof PowermeterMeasurementScreen)) {
            ((PowerMeterViewerAbstr) s.getRightPanelVM()).restoreExpandedForTable();
        }
    }

    /**
     * Unlike showScreen, this also records the screen, so the FILE start screen returns to it.
     */
    private void showDocumentScreen(Screen documentScreen) {
        showScreen(documentScreen);
        currDocumentScreen = documentScreen;
    }

    private void showCurrDocumentScreen() {
        // Before any document screen has been recorded, the filesystem trace screen is used.
        showScreen(currDocumentScreen == null ? filesystemSorDocumentScreen : currDocumentScreen);
    }

    @Override
    public void blockInteraction() {
        InterfaceBlocked.set(true);
    }

    @Override
    public void unblockInteraction() {
        InterfaceBlocked.set(false);
    }

    @Override
    public boolean isBlockInteraction() {
        return InterfaceBlocked.get();
    }

    @Override
    public void onNewDocumentSelected(Document doc) {
        doc.accept(new Visitor() {
            @Override
            public void visit(ScopeDocument doc) {
                clearDocumentsScreen();
                showDocumentScreen(scopeDocumentScreen);
                scopeDocumentScreen.replaceDocument(doc);
            }

            @Override
            public void visit(ReportDocument doc) {
                clearDocumentsScreen();
                // Measurement-scheme reports use showScreen, so currDocumentScreen keeps its
                // previous value; other reports become the recorded document screen.
                if ("com-selnovio-measurement".equals(doc.getScheme())) {
                    measurementReportDocumentScreen.replaceDocument(doc);
                    showScreen(measurementReportDocumentScreen);
                } else {
                    fileSystemReportDocumentScreen.replaceDocument(doc);
                    showDocumentScreen(fileSystemReportDocumentScreen);
                }
            }

            @Override
            public void visit(PowerMeterDocument doc) {
                clearDocumentsScreen();
                showDocumentScreen(powerMeterDocumentScreen);
                powerMeterDocumentScreen.replace(doc);
            }

            @Override
            public void visit(MeasResultsDocument doc) {
                clearDocumentsScreen();
                // A result document stays on the measurement side while a measurement screen is
                // current, moving from the report variant to the trace one. Otherwise it opens in
                // the filesystem trace screen and that screen is recorded.
                if (currScreen instanceof MeasurementSorDocumentScreen
                        || currScreen instanceof MeasurementReportDocumentScreen) {
                    showScreen(measurementSorDocumentScreen);
                    measurementSorDocumentScreen.replaceDocument(doc);
                } else {
                    showDocumentScreen(filesystemSorDocumentScreen);
                    filesystemSorDocumentScreen.replaceDocument(doc);
                }
            }

            @Override
            public void visit(LinkMapDocument doc) {
                clearDocumentsScreen();
                showDocumentScreen(linkMapDocumentScreen);
                linkMapDocumentScreen.replace(mainActivity, doc);
            }
        });

    }

    /**
     * Called before any document is routed, so both trace screens are emptied even when a
     * different screen is about to be shown.
     */
    void clearDocumentsScreen() {
        filesystemSorDocumentScreen.replaceDocument(null);
        measurementSorDocumentScreen.replaceDocument(null);
    }

    @Override
    public boolean back() {
        Object leftPanel = LeftPanel.get();
        return leftPanel != null && leftPanel instanceof Backable &&
                ((Backable) leftPanel).back();
    }
}
