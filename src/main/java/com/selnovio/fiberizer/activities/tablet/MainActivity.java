/*
 * Hosts the main screen. onCreate builds a view model for every screen, hands them all to
 * MainActivityViewModel, inflates the layout that the stored layout-type preference selects, and
 * fills the side drawer that switches screens through StartScreenStorage. Broadcast commands are
 * subscribed so that the activity can open files (offering to save a dirty document first), save,
 * show messages and web pages, restart the process and take photos. Once storage permission
 * exists, the OTDR measurement engine service is started and bound, and pause and resume are
 * forwarded to its binder. Every subscription and view-model release goes into one Subscriptions
 * object, which is emptied in onDestroy.
 */
package com.selnovio.fiberizer.activities.tablet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.radaee.pdf.Global;
import com.selnovio.fiberizer.AppPerms;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.DocumentsList;
import com.selnovio.fiberizer.ImageCache;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.SerializationException;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.UserInteractionBlockerWrapper;
import com.selnovio.fiberizer.activities.ActivitiesManager;
import com.selnovio.fiberizer.activities.CloseOnBackDeferrer;
import com.selnovio.fiberizer.activities.DataSourcesSettingsViewModelFactory;
import com.selnovio.fiberizer.activities.DialogDateAsker;
import com.selnovio.fiberizer.activities.DialogReportNameAsker;
import com.selnovio.fiberizer.activities.DocumentOperationsHelper;
import com.selnovio.fiberizer.activities.FilesystemViewModelFactory;
import com.selnovio.fiberizer.activities.RestartProcess;
import com.selnovio.fiberizer.activities.ServicesAwareActivity;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.MeasResultsDocument;
import com.selnovio.fiberizer.document.PowerMeterDocument;
import com.selnovio.fiberizer.storage.ScopeStorage;
import com.selnovio.fiberizer.storage.StartScreenStorage;
import com.selnovio.fiberizer.viewmodels.CommonToolbarViewModel;
import com.selnovio.fiberizer.viewmodels.DocumentScreenFilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.ReportInputPanelViewModel;
import com.selnovio.fiberizer.viewmodels.ReportPanelViewModel;
import com.selnovio.fiberizer.viewmodels.ReportsScreenFilesystemViewModel;
import com.selnovio.fiberizer.viewmodels.ScreenItem;
import com.selnovio.fiberizer.viewmodels.TracePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopeImagePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.FiberscopePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.ScopePanelViewModel;
import com.selnovio.fiberizer.viewmodels.fiberscope.ScopeSettingViewModel;
import com.selnovio.fiberizer.viewmodels.measurement.MeasurementPanelViewModel;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementPanelViewModel;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementResultViewModel;
import com.selnovio.fiberizer.viewmodels.powermeter.PowermeterMeasurementScreen;
import com.selnovio.fiberizer.viewmodels.setting.AboutSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.DataSourcesSettingsViewModel;
import com.selnovio.fiberizer.viewmodels.setting.DiagnosticSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.HelpSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.InterfaceSettingsViewModel;
import com.selnovio.fiberizer.viewmodels.setting.SaveSettingViewModel;
import com.selnovio.fiberizer.viewmodels.setting.SettingsCategoriesViewModel;
import com.selnovio.fiberizer.viewmodels.setting.measurement.MeasurementSettingsViewModel;
import com.selnovio.fiberizer.viewmodels.tablet.FiberscopeScreen;
import com.selnovio.fiberizer.viewmodels.tablet.FilesystemReportDocumentScreen;
import com.selnovio.fiberizer.viewmodels.tablet.FilesystemSorDocumentScreen;
import com.selnovio.fiberizer.viewmodels.tablet.LinkMapDocumentScreen;
import com.selnovio.fiberizer.viewmodels.tablet.LinkMapDocumentViewModel;
import com.selnovio.fiberizer.viewmodels.tablet.MainActivityViewModel;
import com.selnovio.fiberizer.viewmodels.tablet.MeasurementReportDocumentScreen;
import com.selnovio.fiberizer.viewmodels.tablet.MeasurementSorDocumentScreen;
import com.selnovio.fiberizer.viewmodels.tablet.PowerMeterDocumentScreen;
import com.selnovio.fiberizer.viewmodels.tablet.PowerMeterDocumentViewModel;
import com.selnovio.fiberizer.viewmodels.tablet.ReportScreen;
import com.selnovio.fiberizer.viewmodels.tablet.ScopeDocumentScreen;
import com.selnovio.fiberizer.viewmodels.tablet.SettingsScreen;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.otdrmeasengine.service.OtdrMeasEngineService;
import com.selnovio.utils.FileNamingPrefUtils;
import com.selnovio.utils.common.BluetoothManager;
import com.selnovio.utils.common.BroadcastReceiversManager;
import com.selnovio.utils.observer.Subscriptions;
import com.selnovio.utils.usb.UsbUtils;

import gueei.binding.labs.EventSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Gives its superclass an interaction blocker and a services container through the
 * getUserInteractionBlocker and getServicesContainer overrides.
 */
public class MainActivity extends ServicesAwareActivity {

    /**
     * Both request codes are passed to startActivityForResult by the RequestPhoto handler and
     * compared in onActivityResult. They must differ so that a result reaches the camera branch or
     * the gallery branch.
     */
    public static final int REQUEST_CODE_PHOTO_FROM_CAMERA = 1000;
    public static final int REQUEST_CODE_PHOTO_FROM_GALLERY = 1001;

    /**
     * Assigned in onCreate only after mainActivityViewModel exists, because the helper is built
     * from it. The broadcast handlers dereference it when an event arrives.
     */
    public DocumentOperationsHelper documentOperationsHelper;

    /**
     * Holds the index of the chosen screen. Every write in this class is followed at once by
     * mainActivityViewModel.startScreen(), so the storage is how the drawer and USB attach pass
     * the chosen screen on.
     */
    private StartScreenStorage startScreenStorage;

    /**
     * Captured in onCreate and compared in onConfigurationChanged. A different locale restarts the
     * whole process, so resources load again in the new language.
     */
    private Locale currentLocale;

    /**
     * The override only calls super, so all connection behaviour comes from DefaultConnection.
     * getLocalBinder() stays null until the service connects, which is why onPause and onResume
     * check it. onDestroy unbinds only when isBound() is true.
     */
    private final OtdrMeasEngineService.DefaultConnection otdrServiceConnection = new OtdrMeasEngineService.DefaultConnection(this) {

        @Override
        public void onOtdrMeasEngineServiceConnected(OtdrMeasEngineService.LocalBinder localBinder) {
            super.onOtdrMeasEngineServiceConnected(localBinder);
        }
    };

    /**
     * Static, so one flag is shared by every instance. It becomes true at the end of onCreate and
     * false in onDestroy.
     */
    public static boolean isExist;

    /**
     * When the documents list already holds a current document, for example one opened before this
     * activity was created, the list is asked to announce it and FileAccepted is broadcast with
     * its URL with ids. With no current document, nothing happens.
     */
    private void notifyAboutAlreadyOpenedDocument() {

        final DocumentsList documentsList = Application.current().getDocumentsList();

        final Document activeDocument = documentsList.getCurrentDocument();

        if (activeDocument != null) {
            documentsList.notifyAboutDocumentPresenceIfRequired();

            BroadcastCommands.FileAccepted.send(this, activeDocument.getUrlWithIds());
        }
    }

    /**
     * Each subscription is added to subscriptions, so unsubscribeAll in onDestroy detaches every
     * handler registered here.
     */
    private void subscribeToBroadcastCommands() {

        subscriptions.add(BroadcastCommands.FileReaded.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, final Bundle bundle) {
                // Both values are passed unchanged to openNewDocument in every branch below. The
                // third argument is always null.
                final ArrayList dataOpeners = bundle.getParcelableArrayList("DocumentDataOpener");
                final int selectedFile = bundle.getInt("SelectedFile");
                Document currentDocument = Application.current().getDocumentsList().getCurrentDocument();
                // A missing or clean current document opens the requested file at once. A dirty
                // one is first offered for saving, and the new file opens only from the save
                // callbacks.
                if (currentDocument != null && currentDocument.isDirty()) {
                    byte[] documentBytes = null;

                    if (currentDocument instanceof PowerMeterDocument) {
                        // If serialization fails, the error is shown and nothing is opened.
                        try {
                            // The serialized bytes are what the helper writes if the user chooses
                            // to save the closed power-meter document.
                            documentBytes = currentDocument.serialize();
                        } catch (SerializationException e) {
                            Toast.makeText(MainActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The new file opens after a successful save or when the user declines to
                        // save. A save error only shows its message, and cancel keeps the current
                        // document open, so the requested file stays closed in both cases.
                        documentOperationsHelper.saveClosedDirtyPowerMeterDocument(currentDocument, documentBytes, new DocumentOperationsHelper.SaveResultBeforeOpenDocumentCallback() {
                            @Override
                            public void onSaveOk(String filePathToOpen) {
                                String msgResult = getString(R.string.file_updated_successfully);
                                // file_updated_successfully is used as a format string, and the
                                // saved path fills its placeholder.
                                Toast.makeText(MainActivity.this, String.format(msgResult, filePathToOpen), Toast.LENGTH_SHORT).show();
                                documentOperationsHelper.openNewDocument(dataOpeners, selectedFile, null);
                            }

                            @Override
                            public void onSaveError(String errMsg) {
                                Toast.makeText(MainActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNoSave() {
                                documentOperationsHelper.openNewDocument(dataOpeners, selectedFile, null);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }

                    if (currentDocument instanceof MeasResultsDocument) {
                        // For measurement results, completing the save and declining it both lead
                        // on to opening the requested file, while cancel leaves everything as it
                        // was.
                        documentOperationsHelper.saveFilesSorLocally((MeasResultsDocument) currentDocument, new DocumentOperationsHelper.SavingResultCallback() {
                            @Override
                            public void onSavingComplete(String filePathToOpen) {
                                documentOperationsHelper.openNewDocument(dataOpeners, selectedFile, null);
                            }

                            @Override
                            public void onNoSavingComplete() {
                                documentOperationsHelper.openNewDocument(dataOpeners, selectedFile, null);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                } else {
                    documentOperationsHelper.openNewDocument(dataOpeners, selectedFile, null);
                }
            }
        }));

        // A document with the scheme com-selnovio-measurement goes through the save-as flow so
        // that it gets a name. Any other scheme has its SOR files passed to updateSorFiles. Both
        // paths cast to MeasResultsDocument and report through savingResultCallback.
        subscriptions.add(BroadcastCommands.SaveCurrentDocument.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                Document document = Application.current().getDocumentsList().getCurrentDocument();
                if (document.getScheme().equals("com-selnovio-measurement"))
                    saveAsDocument((MeasResultsDocument) document);
                else
                    documentOperationsHelper.updateSorFiles((MeasResultsDocument) document, savingResultCallback);
            }
        }));

        // Save-as always takes the naming flow, whatever the document's scheme.
        subscriptions.add(BroadcastCommands.SaveAsCurrentDocument.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                Document document = Application.current().getDocumentsList().getCurrentDocument();
                saveAsDocument((MeasResultsDocument) document);
            }
        }));

        subscriptions.add(BroadcastCommands.ShowMessage.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // The bundle is handed over whole, and showMessageUsingToast reads whatever keys
                // it needs.
                BroadcastCommands.ShowMessage.showMessageUsingToast(MainActivity.this, bundle);
            }
        }));

        subscriptions.add(BroadcastCommands.ShowWebPage.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {

                // The "Url" entry is parsed as given and opened through ActivitiesManager in a
                // browser activity.
                Uri uri = Uri.parse(bundle.getString("Url"));

                ActivitiesManager.startBrowserActivity(MainActivity.this, uri);
            }
        }));

        subscriptions.add(BroadcastCommands.RestartAppChangedLayoutType.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // The layout type is read only in onCreate, so a changed layout takes effect only
                // after the process is restarted here.
                RestartProcess.triggerRebirth(MainActivity.this);
            }
        }));

        subscriptions.add(BroadcastCommands.RequestPhoto.subscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object sender, Bundle bundle) {
                // "Type" is an ordinal into RequestPhoto.Type.values(). CAMERA starts a capture
                // intent, and any other constant opens the gallery picker. An ordinal outside the
                // array throws ArrayIndexOutOfBoundsException.
                int type = bundle.getInt("Type");

                if (BroadcastCommands.RequestPhoto.Type.values()[type].equals(BroadcastCommands.RequestPhoto.Type.CAMERA)) {
                    Intent pickIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    /** Because uri is provider "Android 7.0" and higher, we need to do in this way
                     */
                    Uri dest = ImageCache.getUri(getApplicationContext());

                    // Below Android N the cache URI goes to the camera as it is. From N on, the
                    // URI is wrapped as a FileProvider content URI whose authority is the package
                    // name plus ".provider", which has to match the authority of a declared
                    // FileProvider.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, dest);
                    } else {
                        File outputPath = new File(dest.getPath());
                        Uri photoURI = FileProvider.getUriForFile(
                                getApplicationContext(),
                                getApplicationContext().getPackageName() + ".provider", outputPath);
                        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }

                    // resolveActivity returns null when no app can capture images. The request is
                    // then dropped without a message, and onActivityResult is never called.
                    if (pickIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        startActivityForResult(pickIntent, REQUEST_CODE_PHOTO_FROM_CAMERA);
                    }
                } else {
                    // The picker returns the chosen image's URI in the result intent.
                    // onActivityResult copies that image into ImageCache, so the EXTRA_OUTPUT put
                    // here is not what delivers the file.
                    Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickIntent.setType("image/*");
                    pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageCache.getUri(getApplicationContext()));

                    startActivityForResult(pickIntent, REQUEST_CODE_PHOTO_FROM_GALLERY);
                }
            }
        }));
    }

    /**
     * The configured file-naming style picks the helper method: the VEEX style goes through
     * savingVeexDialog with true as its second argument, and every other style goes through
     * saveAsMeasurement. Both report to the shared savingResultCallback.
     */
    private void saveAsDocument(MeasResultsDocument document) {
        FileNamingPrefUtils.FileNamingStyle fileNamingStyle = FileNamingPrefUtils.getInstance().getFileNamingStyle();
        if (fileNamingStyle.equals(FileNamingPrefUtils.FileNamingStyle.VEEX))
            documentOperationsHelper.savingVeexDialog(document, true, savingResultCallback);
        else
            documentOperationsHelper.saveAsMeasurement(document, savingResultCallback);
    }

    /**
     * Shared by save and save-as. After a completed save, the current document's dirty flag is
     * cleared before it is reopened, so the reopened screens see it as unmodified. No-save and
     * cancel leave the document untouched.
     */
    DocumentOperationsHelper.SavingResultCallback savingResultCallback = new DocumentOperationsHelper.SavingResultCallback() {
        @Override
        public void onSavingComplete(String filePathToOpen) {
            Application.current().getDocumentsList().getCurrentDocument().setDirty(false);
            documentOperationsHelper.reopenCurrentDocument();
        }

        @Override
        public void onNoSavingComplete() {

        }

        @Override
        public void onCancel() {

        }
    };

    @Override
    protected UserInteractionBlocker getUserInteractionBlocker() {
        // The view model itself acts as the blocker. This returns null until onCreate assigns
        // mainActivityViewModel.
        return mainActivityViewModel;
    }

    private FilesystemSorDocumentScreen makeFilesystemSorDocumentScreen(final DocumentScreenFilesystemViewModel viewModel) {
        // Uses the activity-wide tracePanelViewModel, the same instance the measurement SOR screen
        // receives, so both screens share one trace panel.
        return new FilesystemSorDocumentScreen(this, viewModel, tracePanelViewModel);
    }

    private MeasurementSorDocumentScreen makeMeasurementSorDocumentScreen(UserInteractionBlocker userInteractionBlockerWrapper) {
        // Bluetooth is null on devices without Bluetooth support, and the measurement panel is
        // built with that null.
        final BluetoothManager bluetooth = BluetoothManager.isBluetoothSupported() ? new BluetoothManager(broadcastReceiversManager) : null;

        // Assigns the field as a side effect. In onCreate, Java evaluates constructor arguments
        // left to right, so this field is set before the next argument,
        // makeMeasurementReportDocumentScreen(measurementPanelViewModel), reads it. Swapping those
        // two arguments would pass null.
        measurementPanelViewModel = new MeasurementPanelViewModel(
                this,
                userInteractionBlockerWrapper,
                bluetooth);
        // Both hold listeners on the engine, which outlives this activity; onDestroy releases them.
        subscriptions.add(measurementPanelViewModel::release);
        subscriptions.add(tracePanelViewModel::release);

        return new MeasurementSorDocumentScreen(this, measurementPanelViewModel, tracePanelViewModel);
    }

    private FilesystemReportDocumentScreen makeFilesystemReportDocumentScreen(DocumentScreenFilesystemViewModel viewModel) {
        // Each report screen gets its own new ReportPanelViewModel. The filesystem variant is fed
        // by the shared document view model.
        return new FilesystemReportDocumentScreen(
                viewModel,
                new ReportPanelViewModel());
    }

    private MeasurementReportDocumentScreen makeMeasurementReportDocumentScreen(MeasurementPanelViewModel measurementPanelViewModel) {
        // Reuses the measurement panel, so the measurement report screen shows data from the same
        // panel as the measurement SOR screen.
        return new MeasurementReportDocumentScreen(
                measurementPanelViewModel,
                new ReportPanelViewModel());
    }

    private PowerMeterDocumentScreen makePowerMeterDocumentScreen(DocumentScreenFilesystemViewModel viewModel) {
        return new PowerMeterDocumentScreen(viewModel, new PowerMeterDocumentViewModel(this));
    }

    private LinkMapDocumentScreen makeLinkMapDocumentScreen(DocumentScreenFilesystemViewModel viewModel) {
        return new LinkMapDocumentScreen(viewModel, new LinkMapDocumentViewModel());
    }

    private ReportScreen makeReportScreen(UserInteractionBlocker userInteractionBlocker, ServicesContainer servicesContainer) {

        // Three separate filesystem view models are created: one for plain reports, one for scope
        // reports and one for OPM reports. All three use the same blocker and services container.
        final ReportsScreenFilesystemViewModel reportsFilesystemViewModel = FilesystemViewModelFactory.makeReportsScreenFilesystemViewMode(this, userInteractionBlocker, servicesContainer);
        final ReportsScreenFilesystemViewModel reportsScopeFilesystemViewModel = FilesystemViewModelFactory.makeReportsScopeScreenFilesystemViewMode(this, userInteractionBlocker, servicesContainer);
        final ReportsScreenFilesystemViewModel reportsOpmFilesystemViewModel = FilesystemViewModelFactory.makeReportsOpmScreenFilesystemViewMode(this, userInteractionBlocker, servicesContainer);

        // Report names are asked for through a DialogReportNameAsker tied to this activity.
        final ReportInputPanelViewModel reportInputPanelViewModel = new ReportInputPanelViewModel(
                servicesContainer, new DialogReportNameAsker(this),
                userInteractionBlocker, this);

        return new ReportScreen(reportsFilesystemViewModel, reportsScopeFilesystemViewModel, reportsOpmFilesystemViewModel, reportInputPanelViewModel);
    }

    private ScopeDocumentScreen makeScopeScreen(DocumentScreenFilesystemViewModel viewModel) {
        return new ScopeDocumentScreen(viewModel, new ScopePanelViewModel(this));
    }

    private FiberscopeScreen makeFiberscopeScreen(UserInteractionBlocker userInteractionBlocker) {
        // The image panel has to exist first, because its two connect listeners are passed to the
        // panel constructor. The panel is then handed back to it through setFiberscopePanel, which
        // completes the two-way link.
        FiberscopeImagePanelViewModel mFiberscopeImagePanelViewModel = new FiberscopeImagePanelViewModel(this);
        mFiberscopePanelViewModel = new FiberscopePanelViewModel(this, userInteractionBlocker, mFiberscopeImagePanelViewModel.mOnDeviceConnectListener, mFiberscopeImagePanelViewModel.mOnWifiDeviceConnectListener);
        mFiberscopeImagePanelViewModel.setFiberscopePanel(mFiberscopePanelViewModel);
        subscriptions.add(mFiberscopePanelViewModel::release);
        return new FiberscopeScreen(mFiberscopePanelViewModel, mFiberscopeImagePanelViewModel);
    }

    private PowermeterMeasurementScreen makePowerMeterScreen(UserInteractionBlocker userInteractionBlocker) {
        // The Bluetooth manager shares broadcastReceiversManager, so its receivers are suspended
        // and resumed with this activity's onPause and onResume. The panel's release is registered
        // for onDestroy.
        final PowermeterMeasurementPanelViewModel powermeterMeasurementPanelViewModel = new PowermeterMeasurementPanelViewModel(
                this,
                new BluetoothManager(broadcastReceiversManager),
                userInteractionBlocker,
                new DialogDateAsker(this));

        subscriptions.add(powermeterMeasurementPanelViewModel::release);

        final PowermeterMeasurementResultViewModel powermeterMeasurementResultViewModel = new PowermeterMeasurementResultViewModel(this);

        return new PowermeterMeasurementScreen(powermeterMeasurementPanelViewModel, powermeterMeasurementResultViewModel);
    }

    private SettingsScreen makeSettingsScreen(ServicesContainer servicesContainer) {

        // Uses the same "LayoutTypeSettings" preferences file that getLayoutTypeFromPrefernces
        // reads, so a value saved from this settings panel decides theme and layout on the next
        // onCreate.
        InterfaceSettingsViewModel layoutTypeSettingViewModel = new InterfaceSettingsViewModel(getSharedPreferences("LayoutTypeSettings", Context.MODE_PRIVATE));

        DataSourcesSettingsViewModel dataSourcesSettingsViewModel = DataSourcesSettingsViewModelFactory
                .makeDataSourcesSettingsViewModel(this, servicesContainer, Application.current().getLoginPasswordStore("cloud"));

        MeasurementSettingsViewModel measurementSettingsViewModel = new MeasurementSettingsViewModel(this);
        // Of the settings view models, only data sources and measurement settings register a
        // release with subscriptions.
        subscriptions.add(dataSourcesSettingsViewModel::release);
        subscriptions.add(measurementSettingsViewModel::release);
        ScopeSettingViewModel scopeSettingViewModel = new ScopeSettingViewModel(this);
        SaveSettingViewModel saveSettingViewModel = new SaveSettingViewModel(this);
        HelpSettingViewModel helpSettingViewModel = new HelpSettingViewModel(this);
        DiagnosticSettingViewModel diagnosticSettingViewModel = new DiagnosticSettingViewModel(this);
        AboutSettingViewModel aboutSettingViewModel = new AboutSettingViewModel();

        return new SettingsScreen(
                this,
                new SettingsCategoriesViewModel(this),
                layoutTypeSettingViewModel,
                dataSourcesSettingsViewModel,
                measurementSettingsViewModel,
                scopeSettingViewModel,
                saveSettingViewModel,
                helpSettingViewModel,
                diagnosticSettingViewModel,
                aboutSettingViewModel);
    }

    /**
     * Returns -1 when the key was never stored. Values 1 and 2 both apply the phone-table theme,
     * and only 1 also selects the phone layout and the sliding popup. With 2, for example, the
     * theme changes, the tablet layout is inflated and setDrawerPhone is not called.
     */
    private int getLayoutTypeFromPrefernces() {
        SharedPreferences mLayoutTypePrefs = getSharedPreferences("LayoutTypeSettings", Context.MODE_PRIVATE);
        return mLayoutTypePrefs.getInt("LayoutTypePreference", -1);
    }

    /**
     * Android calls this only for configuration changes that the activity declares it handles
     * itself. Anything other than a locale change is just passed to super here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Locale newConfigLoc = newConfig.locale;

        if (!currentLocale.equals(newConfigLoc)) {
            RestartProcess.triggerRebirth(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        currentLocale = getResources().getConfiguration().locale;

        startScreenStorage = Application.current().getStorageProvider().provideStartScreenStorage();

        //radaee. global inits for pdf library
        Global.Init(this, 0, "Example Corp.", "licensee@mail.example", "YOUR_RADAEE_LICENSE_KEY");

        // setTheme runs before inflateAndBind, because a theme only affects views inflated after
        // it is set.
        if (2 == getLayoutTypeFromPrefernces() || 1 == getLayoutTypeFromPrefernces()) {
            setTheme(R.style.FiberizerThemeTablePhone);
        }

        // Subscribes before documentOperationsHelper and mainActivityViewModel exist, so the
        // handlers depend on events arriving only after onCreate has finished.
        subscribeToBroadcastCommands();

        final ServicesContainer servicesContainer = getServicesContainer();

        // The screens need a blocker before the view model that will be that blocker exists. They
        // receive this empty wrapper now, and setActualInteractionBlocker fills it in once
        // mainActivityViewModel is built.
        UserInteractionBlockerWrapper userInteractionBlockerWrapper = new UserInteractionBlockerWrapper();

        // One document filesystem view model is shared by the filesystem SOR, filesystem report,
        // scope, power-meter and link-map screens.
        final DocumentScreenFilesystemViewModel viewModel = FilesystemViewModelFactory.makeDocumentScreenFilesystemViewModel(this, userInteractionBlockerWrapper, servicesContainer);

        mainActivityViewModel = new MainActivityViewModel(
                makeFilesystemSorDocumentScreen(viewModel),
                makeMeasurementSorDocumentScreen(userInteractionBlockerWrapper),
                makeFilesystemReportDocumentScreen(viewModel),
                makeMeasurementReportDocumentScreen(measurementPanelViewModel),
                makeScopeScreen(viewModel),
                makePowerMeterDocumentScreen(viewModel),
                makeLinkMapDocumentScreen(viewModel),
                makeReportScreen(userInteractionBlockerWrapper, servicesContainer),
                makeFiberscopeScreen(userInteractionBlockerWrapper),
                makePowerMeterScreen(userInteractionBlockerWrapper),
                makeSettingsScreen(servicesContainer),
                Application.current().getDocumentsList(), this);

        userInteractionBlockerWrapper.setActualInteractionBlocker(mainActivityViewModel);

        documentOperationsHelper = new DocumentOperationsHelper(this, mainActivityViewModel, getServicesContainer());
        // layout type 1 is the phone layout
        if (1 == getLayoutTypeFromPrefernces()) {
            inflateAndBind(R.xml.main_activity_tablet_for_phone_metadata, mainActivityViewModel);
        } else {
            inflateAndBind(R.xml.main_activity_tablet_metadata, mainActivityViewModel);
        }

        // Runs after binding, so the announced document reaches an existing UI.
        notifyAboutAlreadyOpenedDocument();

        // Binding with flags 0 (no BIND_AUTO_CREATE) does not create the service, so it is started
        // explicitly before bindService. When permission is granted later,
        // onRequestPermissionsResult repeats the same sequence.
        if (AppPerms.hasStoragePermission(getBaseContext())) {
            Application.current().prepareDataFolder();

            OtdrMeasEngineService.start(this);
            bindService(new Intent(this, OtdrMeasEngineService.class), otdrServiceConnection, 0);
        }

        // Restores what onPause stored through savePreferences.
        measurementPanelViewModel.restorePreferences(this);
        // The label order has to match ScreenItem.values(), because a click at index i selects
        // values()[i]. Tapping the third label, reports, selects values()[2].
        String[] strMenuItems = {getString(R.string.files), getString(R.string.measurement), getString(R.string.reports)
                , getString(R.string.fiberscope), getString(R.string.opm), getString(R.string.settings)};
        drawerLayout = findViewById(R.id.drawer_layout);
        listView = findViewById(R.id.left_drawer);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.drawer_layout_item, strMenuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(position, true);
                drawerLayout.closeDrawer(listView);
                // The screen's position() is what gets stored, not the list index itself.
                ScreenItem screenItem = ScreenItem.values()[position];
                startScreenStorage.saveStartScreen(screenItem.position());
                mainActivityViewModel.startScreen();
            }
        });
        // Passes the raw stored index straight to the list as the checked row.
        setCheckedItemCurrentScreen();

        if (1 == getLayoutTypeFromPrefernces()) {
            // Only the phone layout has the sliding popup and handle that setDrawerPhone wires.
            setDrawerPhone();
        }

        isExist = true;

        // The activity was launched by a USB attach event, so the matching screen is chosen right
        // away.
        if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equalsIgnoreCase(getIntent().getAction())) {
            setUsbAttach();
        }
        // Requests permissions when any one of storage, location or camera is missing.
        if (!(AppPerms.hasStoragePermission(getBaseContext())
                && AppPerms.hasLocationPermission(getBaseContext())
                && AppPerms.hasCameraPermission(getBaseContext()))) {
            AppPerms.requestPermissions(MainActivity.this);
        }
    }

    public void showCurrentScreen() {
        // listView is null until onCreate finds it, so a call made before that does nothing.
        if (listView != null) {
            ScreenItem screenItem = ScreenItem.values()[startScreenStorage.getStartScreen()];
            listView.setItemChecked(screenItem.position(), true);
            mainActivityViewModel.startScreen();
        }
    }

    public void setCheckedItemCurrentScreen() {
        listView.setItemChecked(startScreenStorage.getStartScreen(), true);
    }

    public void showDrawer(boolean show) {
        if (show) {
            drawerLayout.openDrawer(listView);
        } else {
            drawerLayout.closeDrawer(listView);
        }
    }

    /**
     * Assigned in onCreate. Lifecycle methods and handlers dereference it without null checks.
     */
    public MainActivityViewModel mainActivityViewModel;

    /**
     * Collects both the broadcast subscriptions and the view models' release actions, so one
     * unsubscribeAll call in onDestroy releases everything.
     */
    private final Subscriptions subscriptions = new Subscriptions();
    /**
     * Field initializers run during construction, so this view model is created before onCreate
     * with the activity as its context.
     */
    private TracePanelViewModel tracePanelViewModel = new TracePanelViewModel(this, null,
            new CommonToolbarViewModel(this, null));
    private MeasurementPanelViewModel measurementPanelViewModel;
    /**
     * Suspended in onPause and resumed in onResume. The Bluetooth managers built in this class
     * share it.
     */
    private final BroadcastReceiversManager broadcastReceiversManager = new BroadcastReceiversManager(this);
    private final CloseOnBackDeferrer closeOnBackDeferrer = new CloseOnBackDeferrer();
    private FiberscopePanelViewModel mFiberscopePanelViewModel;

    private DrawerLayout drawerLayout;
    private ListView listView;

    /**
     * Changed only by the handle's click listener, and picks whether the next click opens or
     * closes the popup.
     */
    boolean popupOpen = false;

    public void setDrawerPhone() {

        final FrameLayout popUpWin = (FrameLayout) findViewById(R.id.popup_window);
        final ImageView btn = (ImageView) findViewById(R.id.handle);
        // 270 dp converted to pixels for the current display. At a density of 2.0 this gives 540
        // px, which is truncated to int when applied.
        final float sizePopUp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, getResources().getDisplayMetrics());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing sets the width to 0 instead of hiding the view.
                if (!popupOpen) {
                    popupOpen = true;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) sizePopUp, LinearLayout.LayoutParams.MATCH_PARENT);
                    popUpWin.setLayoutParams(params);
                    btn.setImageResource(R.drawable.close_sliding_menu);
                } else {
                    popupOpen = false;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    popUpWin.setLayoutParams(params);
                    btn.setImageResource(R.drawable.open_sliding_menu);
                }
            }
        });
    }

    @Override
    protected ServicesContainer getServicesContainer() {
        // Every caller gets the application-wide container, not a per-activity one.
        return Application.current().getServicesContainer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before unsubscribing, so other code sees the activity as gone while its view
        // models are still being released.
        isExist = false;

        subscriptions.unsubscribeAll();
        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the
        // isBound check.
        if (otdrServiceConnection.isBound()) {
            unbindService(otdrServiceConnection);
        }
    }

    @Override
    public void onBackPressed() {
        // The view model gets the first chance to handle back. Only when it returns false is
        // closeOnBackDeferrer given super.onBackPressed as the action that finally closes the
        // activity.
        if (!mainActivityViewModel.back()) {
            closeOnBackDeferrer.handleBackPressing(this, () -> super.onBackPressed());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case AppPerms.REQUEST_PERMISSIONS: {

                // Storage permission granted late triggers the same folder preparation, service
                // start and bind that onCreate skipped.
                if (AppPerms.hasStoragePermission(getBaseContext())) {
                    Application.current().prepareDataFolder();

                    OtdrMeasEngineService.start(this);
                    bindService(new Intent(this, OtdrMeasEngineService.class), otdrServiceConnection, 0);
                }
                if (AppPerms.hasLocationPermission(getBaseContext())) {
                    // Location updates for the OTDR setting start as soon as permission arrives,
                    // without waiting for the next onResume.
                    measurementPanelViewModel.startLocationForOtdrSetting();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Receivers are suspended first, then measurement preferences are saved, then the service
        // binder is told about the pause. OnPause is broadcast last, and location updates stop.
        broadcastReceiversManager.suspendReceivers();
        measurementPanelViewModel.savePreferences(this);
        if (otdrServiceConnection.getLocalBinder() != null) {
            otdrServiceConnection.getLocalBinder().onActivityPaused();
        }
        BroadcastCommands.OnPause.send(this);

        measurementPanelViewModel.stopLocationForOtdrSetting();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An already running activity receives later USB attach events here. setIntent is not
        // called, so getIntent() in onResume still returns the original launch intent.
        if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equalsIgnoreCase(intent.getAction())) {
            setUsbAttach();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the launch intent's extras. Because getIntent() does not change on later resumes,
        // the open_new_document check runs again on each resume while that extra is present.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boolean needOpenNewDocument = extras.getBoolean("open_new_document", false);

            if (needOpenNewDocument) {
                Document document = Application.current().getDocumentsList().getCurrentDocument();
                if (document != null) {
                    // Re-announces the list's current document to the view model so the screen
                    // shows it. Without a current document, nothing changes.
                    mainActivityViewModel.onNewDocumentSelected(document);
                }
            }
        }

        broadcastReceiversManager.resumeReceivers();
        if (otdrServiceConnection.getLocalBinder() != null) {
            otdrServiceConnection.getLocalBinder().onActivityResumed();
        }

        BroadcastCommands.OnResume.send(this);

        // Matches the stop in onPause, so location updates run only while the activity is in the
        // foreground.
        if (AppPerms.hasLocationPermission(getBaseContext())) {
            measurementPanelViewModel.startLocationForOtdrSetting();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled capture or pick sends no
        // ResponsePhoto.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PHOTO_FROM_CAMERA) {
                // The camera app wrote into the cache URI given as EXTRA_OUTPUT, so the bitmap is
                // read from the cache. No response is sent when it cannot be decoded.
                Bitmap bitmap = ImageCache.get(getApplicationContext());
                if (bitmap != null) {
                    BroadcastCommands.ResponsePhoto.send(this, bitmap);
                }
            }
            if (requestCode == REQUEST_CODE_PHOTO_FROM_GALLERY) {
                // The picked image's URI is copied into the cache first, so both branches read the
                // photo the same way.
                ImageCache.save(getApplicationContext(), data.getData());

                Bitmap bitmap = ImageCache.get(getApplicationContext());
                if (bitmap != null) {
                    BroadcastCommands.ResponsePhoto.send(this, bitmap);
                }
            }
        }
    }

    public void setUsbAttach() {
        // The checks run in priority order, and the first match wins: a scope (only when
        // auto-connect over USB is enabled), then a power meter, then an OpxBox. For example, if a
        // scope is attached with auto-connect off and neither other device is found, the screen is
        // left as it was.
        UsbDevice usbDevice = UsbUtils.getDeviceByFilter(this, R.xml.scope_device_filter);
        ScopeStorage mScopeAppSharedPrefs = Application.current().getStorageProvider().provideScopeStorage();
        if (usbDevice != null && mScopeAppSharedPrefs.isAutoConnectUsb()) {
            startScreenStorage.saveStartScreen(ScreenItem.FIBER_SCOPE.position());
            mainActivityViewModel.startScreen();
            BroadcastCommands.ScopeUsbAttach.send(this);
        } else if (UsbUtils.getDeviceByFilter(this, R.xml.opm_device_filter) != null) {
            startScreenStorage.saveStartScreen(ScreenItem.POWER_METER.position());
            mainActivityViewModel.startScreen();
            BroadcastCommands.PowerMeterUsbAttach.send(this);
        } else if (UsbUtils.getDeviceByFilter(this, R.xml.opxbox_device_filter) != null) {
            startScreenStorage.saveStartScreen(ScreenItem.MEASUREMENT.position());
            mainActivityViewModel.startScreen();
            BroadcastCommands.OpxBoxUsbAttach.send(this);
        }
        // Runs in every case, so the drawer's checked row follows the stored screen whether or not
        // it changed.
        setCheckedItemCurrentScreen();
    }
}
