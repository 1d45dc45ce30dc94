/*
 * Serves as the process-wide application object: it holds the open documents list, login-password
 * stores, the services container and lazily built storage, unit and threshold helpers, and other
 * code reaches it through current(). onCreate sets the cloud server settings, replaces the default
 * typefaces, registers the binding providers and initialises the binder. It then fills the
 * login-password stores before building the services container, because the container is given the
 * "cloud" store. Building the container also starts background auto-login and an RServer
 * connection thread. Selecting a document triggers a FileAccepted broadcast with its URL.
 */
package com.selnovio.fiberizer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.selnovio.fiberizer.bindingproviders.ImageViewBindingProvider;
import com.selnovio.fiberizer.bindingproviders.MarkerLayerBindingProvider;
import com.selnovio.fiberizer.bindingproviders.PdfViewBindingProvider;
import com.selnovio.fiberizer.bindingproviders.SpinnerViewBindingProvider;
import com.selnovio.fiberizer.bindingproviders.ToggleButtonBindingProvider;
import com.selnovio.fiberizer.bindingproviders.TraceViewBindingProvider;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.storage.RServerStorage;
import com.selnovio.fiberizer.storage.StorageProvider;
import com.selnovio.fiberizer.storage.pref.PrefStorageProvider;
import com.selnovio.fiberizer.threshold.AnalysisThresholdContainer;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.fiberizer.viewmodels.EventViewModel;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.cloudapi.CloudSettings;
import com.selnovio.report.ResourcesLoader;
import com.selnovio.rserver.RServerClient;
import com.selnovio.utils.PreferenceUtils;
import com.selnovio.utils.common.LoginPasswordStore;
import com.selnovio.utils.common.StreamUtils;
import com.selnovio.utils.observer.Subscription;

import gueei.binding.AttributeBinder;
import gueei.binding.Binder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public final class Application extends android.app.Application
{
    /**
     * Screen diagonal thresholds in inches, compared with getPhysicalScreenSize() in
     * getTypeDevice().
     */
    final double TABLETPHONE_SIZE = 5.3;
    final double TABLET_SCREEN_SIZE = 6.5;
    public static final boolean DEBUG = true;
    public static final String OPEN_NEW_DOCUMENT = "open_new_document";
    public static final String CLOUD_LOGIN_PASSWORD_STORE_ID = "cloud";


    private static final Logger logger = Logger.getLogger(Application.class.getName());
    public List<EventViewModel> eventViewModelList;
    /**
     * Set by the constructor, so once the framework has created the application, current() returns
     * that same instance.
     */
    private static Application application;
    private ServicesContainer servicesContainer;
    private DocumentsList documentsList;
    /**
     * Holds the subscription returned in onCreate so it stays referenced for as long as the
     * application lives.
     */
    private Subscription documentSelectedSubscription;
    /**
     * Keyed by store id; only CLOUD_LOGIN_PASSWORD_STORE_ID is put in, by
     * initializedLoginPasswordStores().
     */
    private Map<String, LoginPasswordStore> loginPasswordStores;
    private UnitFormatter unitFormatter;
    private StorageProvider storageProvider;
    private ThresholdsContainer thresholdsContainer;
    private AnalysisThresholdContainer analysisThresholdContainer;

    public Application() {
        documentsList = new DocumentsList();
        loginPasswordStores = new HashMap<String, LoginPasswordStore>();
        eventViewModelList = new ArrayList<EventViewModel>();
        application = this;
    }

    public String getAppName(){
        return getString(R.string.app_name);
    }

    public Locale getLocale(){
        return Locale.US;
    }

    private boolean createDataFolderIfRequired() {
        // Returns true only when the folder was created by this call. An existing directory gives
        // false, and a plain file or a failed mkdirs throws.
        boolean result = false;
        File dataFolderPath = getDataFolderPath();
        if (dataFolderPath.isFile()) {
            throw new IllegalStateException("can't create data folder, because file with same name exists");
        } else if (!dataFolderPath.isDirectory()) {
            if (dataFolderPath.mkdirs()) {
                result = true;
            } else {
                throw new IllegalStateException("can't create data folder");
            }
        }

        return result;
    }

    private boolean createDataJobsFolderIfRequired() {
        // Same rule as createDataFolderIfRequired(), applied to the jobs subfolder. mkdirs also
        // creates the data folder if it is absent.
        boolean result = false;
        File dataFolderPath = getDataJobsFolderPath();
        if (dataFolderPath.isFile()) {
            throw new IllegalStateException("can't create data jobs folder, because file with same name exists");
        } else if (!dataFolderPath.isDirectory()) {
            if (dataFolderPath.mkdirs()) {
                result = true;
            } else {
                throw new IllegalStateException("can't create data jobs folder");
            }
        }

        return result;
    }

    public void saveLastMeasurementResultToTemp(byte[] result){
        FileOutputStream fout = null;
        try {
            // Writes to the app-specific external files directory and overwrites any earlier
            // result. An IOException is only logged, so callers get no failure signal.
            File traceFile = new File(getExternalFilesDir(null), "last_meas_result.sor");
            fout = new FileOutputStream(traceFile);
            fout.write(result);
        } catch (IOException e) {
            e.printStackTrace();
            logger.warning("Not saved last measurement result in cache");
        } finally {
            StreamUtils.closeIfPossible(fout);
        }
    }

    private void placeSamplesToDataFolder() {
        if (!getDataFolderPath().isDirectory()) {
            throw new IllegalStateException("Can't find data folder");
        }

        // Each pair maps a raw resource id to the file name it is copied to inside the data
        // folder.
        List<Pair<Integer, String>> samples = new ArrayList<Pair<Integer, String>>(3);
        samples.add(Pair.create(R.raw.sample1310_lowdr, "sample1310_lowDR.sor" ));
        samples.add(Pair.create(R.raw.sample1550_lowdr, "sample1550_lowDR.sor" ));
        samples.add(Pair.create(R.raw.sample_1550_long, "sample_1550_long.sor" ));


        for (Pair<Integer, String> sample : samples) {
            FileOutputStream fout = null;
            InputStream is = null;
            try {
                is = getResources().openRawResource(sample.first);
                // A failure on one sample is logged and the loop moves on to the next, so some
                // samples may be copied while others are missing.
                fout = new FileOutputStream(new File(getDataFolderPath(), sample.second));
                StreamUtils.copyStreams(is, fout);
            } catch (IOException e) {
                logger.warning("Was unable to place sample " + sample.second + " to data folder");
            } finally {
                StreamUtils.closeIfPossible(is);
                StreamUtils.closeIfPossible(fout);
            }
        }
    }

    public void prepareDataFolder() {
        // Samples are copied only when both folders were newly created here. If the data folder
        // already existed, dataFolderPrepared is false and no samples are written, even when the
        // jobs folder was just made.
        boolean dataFolderPrepared = createDataFolderIfRequired();
        boolean jobsFolderPrepared = createDataJobsFolderIfRequired();
        if (dataFolderPrepared && jobsFolderPrepared) {
            placeSamplesToDataFolder();
        }
    }

    public final byte[] readRawResource(int resourceId) {
        InputStream is = null;
        try {
            is = getResources().openRawResource(resourceId);
            // The finally block closes the stream even after a successful return. Read errors
            // surface as IllegalStateException, not as a checked exception.
            return StreamUtils.readWholeStreamData(is);
        } catch (IOException e) {
            logger.warning("Was unable to read raw resource");
            throw new IllegalStateException(e);
        } finally {
            StreamUtils.closeIfPossible(is);
        }
    }


    private void initializedLoginPasswordStores() {
        // Backed by private shared preferences whose file name is the same "cloud" id used as the
        // map key.
        loginPasswordStores.put(CLOUD_LOGIN_PASSWORD_STORE_ID,
                new SharedPreferencesLoginPasswordStore(getSharedPreferences(CLOUD_LOGIN_PASSWORD_STORE_ID, Context.MODE_PRIVATE)));
    }

    // Replaces the framework's default typefaces via reflection
    public void setTypeFace(){
        // All four variants are loaded from the same asset. Any exception, such as a missing
        // field, is swallowed, and the framework defaults remain as they were.
        try {
            Typeface robotoLight = Typeface.createFromAsset(getAssets(),"roboto_regular.ttf");
            Typeface robotoMedium = Typeface.createFromAsset(getAssets(),"roboto_regular.ttf");
            Typeface robotoThin = Typeface.createFromAsset(getAssets(),"roboto_regular.ttf");
            Typeface robotoRegular = Typeface.createFromAsset(getAssets(),"roboto_regular.ttf");

            Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
            DEFAULT.setAccessible(true);
            DEFAULT.set(null, robotoRegular);

            Field DEFAULT_BOLD = Typeface.class.getDeclaredField("DEFAULT_BOLD");
            DEFAULT_BOLD.setAccessible(true);
            DEFAULT_BOLD.set(null, robotoLight);

            Field sDefaults = Typeface.class.getDeclaredField("sDefaults");
            sDefaults.setAccessible(true);
            // The array order supplies the regular, bold, italic and bold-italic style slots that
            // sDefaults holds.
            sDefaults.set(null, new Typeface[]{robotoRegular, robotoLight, robotoMedium, robotoThin});

        } catch (Exception e) {}

    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The cloud server URL and default flag come from preferences and are assigned before the
        // services container is built and auto-login starts.
        CloudSettings.RELEASE_SERVER = PreferenceUtils.getFiberCurrentUrlCloud(getBaseContext());
        CloudSettings.mReleaseServer= PreferenceUtils.getFiberCurrentCloudisDefault(getBaseContext());
        setTypeFace();
        AttributeBinder.getInstance().registerProvider(new TraceViewBindingProvider());
        AttributeBinder.getInstance().registerProvider(new ImageViewBindingProvider());
        AttributeBinder.getInstance().registerProvider(new ToggleButtonBindingProvider());
        AttributeBinder.getInstance().registerProvider(new MarkerLayerBindingProvider());
        AttributeBinder.getInstance().registerProvider(new PdfViewBindingProvider());
        AttributeBinder.getInstance().registerProvider(new SpinnerViewBindingProvider());
        // Called after all custom binding providers are registered.
        Binder.init(this);
        // Must run before makeServicesContainer(), which looks up the "cloud" store by id. Before
        // it runs, that lookup would give null.
        initializedLoginPasswordStores();
        makeServicesContainer();
        ResourcesLoader.init(this);
        documentSelectedSubscription = documentsList.weakSubscribeToDocumentSelection(new DocumentsSelector.DocumentSelectionObserver()
        {
            @Override
            public void onNewDocumentSelected(final Document document)
            {
                // Sends the selected document's URL with ids to the rest of the app as a
                // FileAccepted broadcast.
                BroadcastCommands.FileAccepted.send(Application.this, document.getUrlWithIds());
            }
        });
    }

    private void makeServicesContainer() {
        // Both folder paths are computed on external storage. This call does not create the
        // folders; prepareDataFolder() does.
        servicesContainer = ServicesContainerFactory.makeServicesContainer(getDataFolderPath(), getLoginPasswordStore
                (CLOUD_LOGIN_PASSWORD_STORE_ID), getDataJobsFolderPath());
        startAsyncAutoLoginWherePossible();
        startRserverConnect();
    }

    private void startRserverConnect()
    {
        // The connect call runs off the main thread. The IP, serial number and type are read from
        // RServer storage at the moment the thread runs.
        Thread r = new Thread(() -> {
            RServerStorage rServerStorage = getStorageProvider().provideRServerStorage();
            int connect = RServerClient.getInstance().connect(rServerStorage.getIp(), rServerStorage.getSerialNumber(), rServerStorage.getType());
            // Only the REGISTER_AUTHORIZE result triggers the ConnectRserver broadcast; every
            // other result code is dropped silently.
            if (connect == RServerClient.REGISTER_AUTHORIZE) {
                BroadcastCommands.ConnectRserver.send(Application.this, true);
            }
        });
        r.start();

    }

    private void startAsyncAutoLoginWherePossible() {
        // Walks every registered scheme and starts auto-login only on services that report it is
        // possible. The login runs asynchronously, so this returns before any login finishes.
        for (String scheme : servicesContainer.getRegisteredServicesSchemes()) {
            Service service = servicesContainer.getServiceForScheme(scheme);

            if (service.isAutoLogInPossible()) {
                service.asyncAutoLogIn();
            }
        }
    }

    public LoginPasswordStore getLoginPasswordStore(String id) {
        // Returns null for any id other than the registered "cloud" store.
        return loginPasswordStores.get(id);
    }


    public static Application current()
    {
        // Creates a bare instance only when the framework has not constructed the application yet.
        if ( application==null )
        {
            application=new Application();
        }
        return application;
    }

    public UnitFormatter getUnitFormatter(){
        // Built once. The distance position is read from unit storage on the first call only and
        // kept after that.
        if ( unitFormatter == null ) {
            unitFormatter = new UnitFormatter(Application.this.getBaseContext(), getLocale(),
                    getStorageProvider().provideUnitStorage().getDistancePosition());
        }

        return unitFormatter;
    }
    public StorageProvider getStorageProvider() {
        // Lazily created preference-backed provider; the threshold and unit getters all obtain
        // their storage through it.
        if ( storageProvider == null )
            storageProvider = new PrefStorageProvider(Application.this);
        return storageProvider;
    }

    public ThresholdsContainer getThresholdsContainer() {
        if (thresholdsContainer == null) {
            // Lazily built from threshold storage on the first request, then reused.
            thresholdsContainer = new ThresholdsContainer(getStorageProvider().provideThresholdStorage());
        }
        return thresholdsContainer;
    }

    public AnalysisThresholdContainer getAnalysisThresholdsContainer() {
        if (analysisThresholdContainer == null) {
            // Lazily built from analysis-threshold storage on the first request, like
            // getThresholdsContainer().
            analysisThresholdContainer = new
                    AnalysisThresholdContainer(getStorageProvider().provideAnalysisThresholdStorage());
        }
        return analysisThresholdContainer;
    }

    private double getPhysicalScreenSize(){
        DisplayMetrics dm = getDisplayMetrics();
        // Pixels divided by dots per inch gives inches per side. For example, 1080x1920 at 400 dpi
        // gives 2.7 and 4.8, and the diagonal is sqrt(7.29 + 23.04) ≈ 5.51.
        double x = dm.widthPixels/dm.xdpi;
        double y = dm.heightPixels/dm.ydpi;
        return  Math.sqrt(x*x + y*y);
    }

    private DisplayMetrics getDisplayMetrics(){

        DisplayMetrics dm = new DisplayMetrics();
        final WindowManager m = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // Without a window manager the metrics are returned with their default values.
        if (m!=null) {
            m.getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }

    // 2 - tablet, 0 - big tablet, 1 - small phone
    public int getTypeDevice(){
        int typeDivice;
        double physicalScreenSize = getPhysicalScreenSize();
        // A diagonal strictly between 5.3 and 6.5, such as 5.51, gives 2. A value of 10.1 gives 0,
        // and 5.0 (or exactly 5.3) gives 1.
        if (physicalScreenSize < TABLET_SCREEN_SIZE && physicalScreenSize > TABLETPHONE_SIZE){
            typeDivice = 2;
        } else {
            typeDivice = getPhysicalScreenSize() > TABLET_SCREEN_SIZE ? 0 : 1;
        }
        return typeDivice;
    }


    public DocumentsList getDocumentsList() {
        return documentsList;
    }

    public ServicesContainer getServicesContainer() {
        return servicesContainer;
    }

    public File getDataFolderPath() {
        // Sits directly under the external storage root. getDataJobsFolderPath() nests the jobs
        // folder inside it.
        return new File(Environment.getExternalStorageDirectory(), getDataFolderName());
    }

    public File getDataJobsFolderPath() {
        return new File(Environment.getExternalStorageDirectory(), getDataFolderName() + File.separator + getDataJobsFolderName());
    }

    public String getVersionName(){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Comes from the installed package's manifest data.
            return pInfo.versionName;
        }catch (PackageManager.NameNotFoundException e ){
        }
        // When the package lookup fails, the string "null" is returned instead of a null
        // reference.
        return "null";
    }

    public String getAppShortName(){
        return "FMA";
    }

    public String getDataFolderName() {
        return "Fiberizer";
    }

    public String getDataJobsFolderName() {
        return "jobs";
    }

}
