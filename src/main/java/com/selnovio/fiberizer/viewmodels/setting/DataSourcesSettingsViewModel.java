/*
 * Backs the data-sources settings screen through binding observables for the local storage path,
 * the cloud login and project list, and the R-Server connection, with Command fields turning taps
 * into broadcasts and client calls. The constructor fills each section from the given service
 * entries and storage, then subscribes to cloud state changes, R-Server close events and
 * ConnectRserver broadcasts, and these feed all later UI updates. Cloud login and logout leave as
 * LogInToService/LogOutFromService broadcasts and come back through the state-change observer.
 * Picking a project writes the index to CloudSettings. The context is cast to MainActivity to
 * reach the UI thread, so it must be that activity, and release must be called to drop the
 * R-Server listener.
 */
package com.selnovio.fiberizer.viewmodels.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.dialogs.rserver.ChangeRServerDialog;
import com.selnovio.fiberizer.storage.RServerStorage;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.cloudapi.CloudSettings;
import com.selnovio.filesystem.cloudapi.entity.Project;
import com.selnovio.gui.ChangeServerDialog;
import com.selnovio.rserver.RServerClient;
import com.selnovio.rserver.ServerClosedEventListener;
import com.selnovio.rserver.model.DeviceInfo;
import com.selnovio.utils.PreferenceUtils;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.LoginPasswordStore;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.util.Collection;
import java.util.List;

public class DataSourcesSettingsViewModel implements UserInteractionBlocker {

    /**
     * Pairs a service with a title and two drawable ids picked by connection state; the cloud
     * entry's pair is also used for the R-Server title icon.
     */
    public static final class ServiceEntry {
        public final int connectedIcon;
        public final int disconnectedIcon;
        public final String title;
        public final Service service;

        public ServiceEntry(Service service, String title, int connectedIcon, int disconnectedIcon) {
            this.service = service;
            this.title = title;
            this.connectedIcon = connectedIcon;
            this.disconnectedIcon = disconnectedIcon;
        }
    }

    /**
     * Wraps one project label in an observable so each row of ProjectItem can bind to it.
     */
    public static class StringViewModel {
        public final StringObservable Value = new StringObservable();

        public StringViewModel(String value) {
            this.Value.set(value);
        }
    }

    /**
     * Implemented by the view: ConnectCloud passes the stored credentials as defaults, and the
     * callback decides whether to log in and whether to remember them.
     */
    public interface LoginPasswordAsker {
        interface Callback {
            void onLoginPasswordReceived(String login, String password, boolean rememberLogin);
        }
        void askForLoginPassword(String currentLogin, String currentPassword, Callback callback);
    }

    /**
     * True while ConnectRserver_2 runs its background connect; isBlockInteraction reads it.
     */
    public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);

    public final StringObservable LocalFilesDirectory = new StringObservable();
    public final BooleanObservable CloudConnected = new BooleanObservable(false);
    public final StringObservable CloudUserName = new StringObservable(null);
    public final StringObservable CloudHostName = new StringObservable(null);
    public final StringObservable WorkingDirectory = new StringObservable();

    /**
     * Holds CloudServiceEntry's connectedIcon or disconnectedIcon, switched by the login state
     * callbacks.
     */
    public final IntegerObservable CloudTitleIcon = new IntegerObservable();

    public final BooleanObservable RserverConnected = new BooleanObservable(false);
    public final IntegerObservable RserverTitleIcon = new IntegerObservable();
    public final StringObservable RserverHostIPName = new StringObservable(null);
    public final StringObservable RserverSerialNumber = new StringObservable(null);

    public final BooleanObservable IsAdvancedSaving = new BooleanObservable(false);
    /**
     * A View visibility constant: VISIBLE only after a connect broadcast finds current device
     * info, GONE in every other case.
     */
    public final IntegerObservable FullParRserverVisibility = new IntegerObservable(View.GONE);

    /**
     * These five labels are filled from the current DeviceInfo each time a true ConnectRserver
     * broadcast arrives.
     */
    public final StringObservable TSMACAddress = new StringObservable(null);
    public final StringObservable CMMACAddress = new StringObservable(null);
    public final StringObservable Version = new StringObservable(null);
    public final StringObservable TechId = new StringObservable(null);
    public final StringObservable TechName = new StringObservable(null);

    /**
     * Row i matches CloudSettings.instance.projects at index i, so ProjectSelectedPosition is an
     * index into both lists.
     */
    public final ArrayListObservable<StringViewModel> ProjectItem = new ArrayListObservable<>(StringViewModel.class);
    public final IntegerObservable ProjectSelectedPosition = new IntegerObservable();

    private final ServiceEntry CloudServiceEntry;
    private final LoginPasswordAsker loginPasswordAsker;
    private final LoginPasswordStore loginPasswordStore;

    /**
     * Must be a MainActivity, because the runnables below cast it to post work to the UI thread.
     */
    private Context context;
    private RServerStorage rserverStorage;


    /**
     * rserverStorage is fetched before the init steps because initRserver and the advanced-saving
     * flag read it; each argument is null-checked before first use.
     */
    public DataSourcesSettingsViewModel(
            final Context context,
            ServiceEntry filesystemEntry,
            ServiceEntry CloudServiceEntry,
            LoginPasswordAsker loginPasswordAsker,
            LoginPasswordStore CloudLoginPasswordStore) {
        this.context = context;
        this.rserverStorage = Application.current().getStorageProvider().provideRServerStorage();
        ExceptionsUtils.throwIfArgumentIsNull(
                filesystemEntry,
                "filesystemServiceEntry");
        initFilesystemPart(filesystemEntry);

        ExceptionsUtils.throwIfArgumentIsNull(
                CloudServiceEntry,
                "CloudServiceEntry");
        this.CloudServiceEntry = CloudServiceEntry;
        initCloudPart(CloudServiceEntry);

        // The cloud entry is passed here only for its icons and its service's connection state.
        initRserver(CloudServiceEntry);

        ExceptionsUtils.throwIfArgumentIsNull(loginPasswordAsker, "loginPasswordAsker");
        this.loginPasswordAsker = loginPasswordAsker;
        ExceptionsUtils.throwIfArgumentIsNull(CloudLoginPasswordStore, "CloudLoginPasswordStore");
        this.loginPasswordStore = CloudLoginPasswordStore;

        // Observers are attached after initialisation, so the values set while building the screen
        // do not run them.
        this.ProjectSelectedPosition.subscribe(projectSelectionObserver);
        // The stored flag is set before subscribing, so loading it does not write it straight back
        // to storage.
        this.IsAdvancedSaving.set(rserverStorage.isAdvancedSaving());
        this.IsAdvancedSaving.subscribe(switchIsAdvanced);
    }

    /**
     * Removes the R-Server listener, which would otherwise keep this view model and its activity;
     * MainActivity calls it when it is destroyed.
     */
    public void release() {
        RServerClient.getInstance().removeServerClosedListener(serverClosedListener);
    }

    /**
     * Blocks the UI, runs a blocking connect on a new thread with the IP, serial number and type
     * from storage, then returns to the UI thread to report the status; statuses other than the
     * four handled ones show nothing.
     */
    public final Command ConnectRserver_2 = new Command() {

        @Override
        public void Invoke(View arg0, Object... arg1) {
            blockInteraction();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int status = RServerClient.getInstance().connect(rserverStorage.getIp(), rserverStorage.getSerialNumber(), rserverStorage.getType());

                    ((MainActivity)context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (status == RServerClient.REGISTER_AUTHORIZE) {

                                // The broadcast reaches the subscriber in initRserver, which sets
                                // the icon and fills the device labels, so this branch does no UI
                                // work itself.
                                BroadcastCommands.ConnectRserver.send(DataSourcesSettingsViewModel.this, true);


                            } else {
                                ((MainActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 0: not registered, 2: registered but not authorized, -1: connection failed
                                        switch (status) {
                                            case RServerClient.NOT_REGISTER:
                                                Toast.makeText(context, R.string.target_not_registered, Toast.LENGTH_SHORT).show();
                                                break;
                                            case RServerClient.REGISTER_NOT_AUTHORIZE:
                                                Toast.makeText(context, "The target has been registered but not authorized!", Toast.LENGTH_SHORT).show();
                                                break;
                                            case -1:
                                                Toast.makeText(context, R.string.connect_rserver_fail, Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                });
                            }
                            // Runs for every status, so the block set at the start is always
                            // lifted once the connect returns.
                            unblockInteraction();
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Disconnects and resets the R-Server labels on the UI thread; the false broadcast also
     * reaches the initRserver subscriber, which hides the device panel again.
     */
    public final Command DisconnectRserver = new Command() {

        @Override
        public void Invoke(View arg0, Object... arg1) {
            ((MainActivity)context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    RServerClient.getInstance().disconnect();
                    FullParRserverVisibility.set(View.GONE);
                    RserverTitleIcon.set(CloudServiceEntry.disconnectedIcon);
                    RserverConnected.set(false);

                    BroadcastCommands.ConnectRserver.send(DataSourcesSettingsViewModel.this, false);
                }
            });
        }
    };

    /**
     * After the dialog's callback fires, the current connection is dropped and IP and serial
     * number are reread from rserverStorage, so the labels show whatever is stored at that point.
     */
    public final Command ChangeRserver = new Command() {

        @Override
        public void Invoke(View arg0, Object... arg1) {
            ChangeRServerDialog.show(arg0.getContext(), ()->{
                RServerClient.getInstance().disconnect();
                FullParRserverVisibility.set(View.GONE);
                RserverTitleIcon.set(CloudServiceEntry.disconnectedIcon);
                RserverConnected.set(false);
                RserverHostIPName.set(context.getString(R.string.ip) + ":" + rserverStorage.getIp());
                RserverSerialNumber.set(context.getString(R.string.serial_number) + ":" + rserverStorage.getSerialNumber());
            });
        }
    };

    /**
     * Acts only when the entered URL differs from the one shown: it logs out first so the session
     * ends before the target changes, then updates the static CloudSettings fields and reads the
     * URL back from CloudSettings for display.
     */
    public final Command ChangeServer = new Command() {

        @Override
        public void Invoke(View arg0, Object... arg1) {
            ChangeServerDialog.show(arg0.getContext(), CloudHostName.get(), new ChangeServerDialog.Callback() {
                @Override
                public void onOk(String serverUrl, boolean mReleaseServer) {
                    if (!serverUrl.equals(CloudHostName.get())) {
                        disconnectCloud();
                        CloudSettings.mReleaseServer = mReleaseServer;
                        CloudSettings.RELEASE_SERVER = serverUrl;
                        CloudHostName.set(CloudSettings.getServerCloudUrl());
                    }
                }
            });
        }
    };

    /**
     * Refuses while an asynchronous login is running; otherwise the asker is pre-filled with the
     * stored pair, or with nulls when nothing is stored.
     */
    public final Command ConnectCloud = new Command() {

        @Override
        public void Invoke(View arg0, Object... arg1) {
            if (CloudServiceEntry.service.isAsyncLoginInProgress()) {
                BroadcastCommands.ShowMessage.send(
                        this,
                        R.string.another_login_attempt_in_progress,
                        BroadcastCommands.ShowMessage.Duration.Long);
            } else {
                Pair<String, String> CLOUD_login_password = loginPasswordStore.retreive();
                final String oldLogin = CLOUD_login_password == null ? null : CLOUD_login_password.first;
                final String oldPassword = CLOUD_login_password == null ? null : CLOUD_login_password.second;
                DataSourcesSettingsViewModel.this.loginPasswordAsker.askForLoginPassword(
                        oldLogin,
                        oldPassword,
                        new LoginPasswordAsker.Callback() {
                            @Override
                            public void onLoginPasswordReceived(String login, String password, boolean rememberLogin) {
                                // login and password must not be null here; if either is empty,
                                // nothing is sent and the stored credentials stay as they were.
                                if (login.length() == 0 || password.length() == 0) {
                                    return;
                                }
                                DataSourcesSettingsViewModel.this.sendLogIn(
                                        login,
                                        password);
                                // Credentials are saved only when the user asks; otherwise any
                                // saved pair is removed, so an unticked box also clears an earlier
                                // remembered login.
                                if (rememberLogin) {
                                    loginPasswordStore.store(login, password);
                                } else {
                                    loginPasswordStore.reset();
                                }
                            }
                        });
            }
        }
    };

    public final Command DisconnectCloud = new Command() {

        @Override
        public void Invoke(View arg0, Object... arg1) {
            disconnectCloud();
        }
    };

    /**
     * Asks whoever handles ShowWebPage to open the registration page with tracking parameters.
     */
    public final Command RegisterCloud = new Command() {

        @Override
        public void Invoke(View arg0, Object... arg1) {
            BroadcastCommands.ShowWebPage.send(
                    this,
                    "https://cloud-service.example/Newuserregistration.aspx?utm_source=mobile_app&utm_medium=FMA&utm_campaign=Register_from_FMA");
        }
    };

    /**
     * The result does not come back here: a successful login arrives through the loggedIn observer
     * registered in initCloudPart.
     */
    public void sendLogIn(String login, String password) {
        BroadcastCommands.LogInToService.send(
                DataSourcesSettingsViewModel.this,
                "cloudapi",
                login,
                password);
    }

    /**
     * Clears the user name and flag at once rather than waiting for loggedOut, which repeats this
     * and also empties the project lists.
     */
    private void disconnectCloud() {
        BroadcastCommands.LogOutFromService.send(DataSourcesSettingsViewModel.this, "cloudapi");
        CloudUserName.set(null);
        CloudConnected.set(false);
    }

    public void blockInteraction() {
        InterfaceBlocked.set(true);
    }

    public void unblockInteraction() {
        InterfaceBlocked.set(false);
    }

    public boolean isBlockInteraction() {
        return InterfaceBlocked.get();
    }

    /**
     * Collects the handles returned by the weak subscriptions made in initCloudPart and
     * initRserver.
     */
    private Subscriptions subscriptions = new Subscriptions();
    /**
     * Kept so that release can remove the same listener instance that initRserver added.
     */
    private ServerClosedEventListener serverClosedListener;


    /**
     * Posts to a Handler on the calling thread's looper, so the refresh runs after the current
     * message; it reapplies the current project index and advanced-saving flag from their stores.
     */
    public void setProjectCurrent() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Setting the stored index again goes through projectSelectionObserver, which
                // sends no ReplaceFileSystem when the index already equals currentProjects.
                ProjectSelectedPosition.set(CloudSettings.instance.currentProjects);
                IsAdvancedSaving.set(rserverStorage.isAdvancedSaving());
            }
        });
    }

    public void setWorkingDirectory() {
        // path is dereferenced without a check, so PreferenceUtils must return a pair here.
        Pair<String,String> path = PreferenceUtils.getPathLastSavedFile(context);
        String entry = PreferenceUtils.getPathLastSavedName(context);
        // Any storage id other than the local one is labelled as cloud. For example,
        // ("com-selnovio-filesystem-local", …) with name "a.sor" gives "Local files:...a.sor".
        String workDire = "com-selnovio-filesystem-local".equals(path.first) ? "Local files:..." : "Fiberizer Cloud:...";
        WorkingDirectory.set(workDire + entry);
    }

    /**
     * Persists each change of the advanced-saving switch to rserverStorage.
     */
    private final Observer switchIsAdvanced = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> sender, Collection<Object> args) {
            rserverStorage.saveAdvancedSaving(((BooleanObservable) sender).get());
        }
    };

    private void initFilesystemPart(ServiceEntry filesystemServiceEntry) {
        // Shows only the path part of the local service's backend URL.
        this.LocalFilesDirectory.set(filesystemServiceEntry.service.getBackendURL().getPath());
    }

    /**
     * Sets the initial icon, flag and host from current state, then asks for the user name
     * asynchronously; when it arrives the project list is rebuilt. The state subscription keeps
     * the section in sync on later logins and logouts.
     */
    private void initCloudPart(final ServiceEntry CloudServiceEntry) {
        this.CloudTitleIcon.set(
                CloudServiceEntry.service.isConnected()
                        ? CloudServiceEntry.connectedIcon
                        : CloudServiceEntry.disconnectedIcon);
        this.CloudConnected.set(CloudServiceEntry.service.isConnected());
        this.CloudHostName.set(CloudSettings.getServerCloudUrl());
        CloudServiceEntry.service.requestUserName(
                new Service.UserNameRequestCallback() {
                    @Override
                    public void userNameReceived(String userName) {
                        // A null name is shown as an empty string here, while logout sets the
                        // field to null.
                        CloudUserName.set(userName == null ? "" : userName);
                        setSpinnerProjects();
                    }
                });
        this.subscriptions.add(
                CloudServiceEntry.service.weakSubscribeToStateChanges(
                        new Service.StateChangesObserver() {
                            @Override
                            public void loggedIn() {
                                // The project list is rebuilt before the user name is requested
                                // again, so the spinner is filled even if the name request never
                                // answers.
                                setSpinnerProjects();
                                CloudTitleIcon.set(CloudServiceEntry.connectedIcon);
                                CloudConnected.set(true);
                                CloudServiceEntry.service.requestUserName(
                                        new Service.UserNameRequestCallback() {
                                            @Override
                                            public void userNameReceived(String userName) {
                                                CloudUserName.set(userName == null ? "" : userName);
                                            }
                                        });
                            }
                            @Override
                            public void loggedOut() {
                                // Both the bound list and CloudSettings' list are emptied, and
                                // currentProjects is set to an index that matches no entry.
                                ProjectItem.clear();
                                CloudSettings.instance.projects.clear();
                                CloudSettings.instance.currentProjects = -1;
                                CloudTitleIcon.set(CloudServiceEntry.disconnectedIcon);
                                CloudConnected.set(false);
                                CloudUserName.set(null);
                            }
                        }));
    }
    /**
     * Sets the R-Server icon from the client's live state and the labels from storage, then
     * registers a close listener and a ConnectRserver subscriber that drive all later R-Server UI
     * updates.
     */
    private void initRserver(ServiceEntry serviceEntryKey) {
        RserverTitleIcon.set(RServerClient.getInstance().isConnected()
                ? serviceEntryKey.connectedIcon
                : serviceEntryKey.disconnectedIcon);
        CloudConnected.set(serviceEntryKey.service.isConnected());
        RserverHostIPName.set(context.getString(R.string.ip) + ":" + rserverStorage.getIp());
        RserverSerialNumber.set(context.getString(R.string.serial_number) + ":" + rserverStorage.getSerialNumber());
        RServerClient.getInstance().addServerClosedListener(serverClosedListener = new ServerClosedEventListener() {
            @Override
            public void onServerClosed() {
                // Close events may arrive off the UI thread; disconnectRserver posts its work
                // there, and the false broadcast hides the device panel.
                disconnectRserver();
                BroadcastCommands.ConnectRserver.send(DataSourcesSettingsViewModel.this, false);
            }
        });

        subscriptions.add(BroadcastCommands.ConnectRserver.weakSubscribe(new EventSubscriber() {

            @Override
            public void onEventTriggered(String eventName, Object data, Bundle vals) {
                // Bundle.getBoolean gives false when the key is missing, so such a broadcast is
                // handled as a disconnect.
                final boolean isConnect = vals.getBoolean("isConnect");
                ((MainActivity)context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (isConnect) {
                            // connectRserver posts its own runnable, so its icon change and toast
                            // come after the rest of this run.
                            connectRserver();
                            if (RServerClient.getInstance().deviceInfoCurrent != null) {
                                DeviceInfo deviceInfoCurrent = RServerClient.getInstance().deviceInfoCurrent;
                                FullParRserverVisibility.set(View.VISIBLE);

                                StringBuilder mac = new StringBuilder();
                                // Each byte becomes two uppercase hex digits, with a hyphen after
                                // all but the last; for example values 10 and 27 give "0A-1B".
                                for (int i = 0; i < deviceInfoCurrent.mac.length; i++)
                                    mac.append(String.format("%02X%s", deviceInfoCurrent.mac[i], (i < deviceInfoCurrent.mac.length - 1) ? "-" : ""));
                                TSMACAddress.set("TS MAC Address : " + mac.toString());

                                StringBuilder mac2 = new StringBuilder();
                                for (int i = 0; i < deviceInfoCurrent.mac2.length; i++)
                                    mac2.append(String.format("%02X%s", deviceInfoCurrent.mac2[i], (i < deviceInfoCurrent.mac2.length - 1) ? "-" : ""));
                                CMMACAddress.set("CM MAC Address : " + mac2.toString());

                                Version.set("Version : " + deviceInfoCurrent.versionExt);

                                TechId.set("Tech ID : " + deviceInfoCurrent.technicianIDExt);

                                TechName.set("Tech Name : " + deviceInfoCurrent.technicianNameExt);
                            } else {
                                FullParRserverVisibility.set(View.GONE);
                            }
                        } else {
                            FullParRserverVisibility.set(View.GONE);
                        }
                    }
                });
            }
        }));
        // The connect that Application starts may have ended approved before anything subscribed.
        if (RServerClient.getInstance().isApproved())
            BroadcastCommands.ConnectRserver.send(this, true);
    }

    /**
     * Posts the reset to the UI thread so it can be called from the server-closed callback on any
     * thread; the toast uses the connection-failed message.
     */
    private void disconnectRserver() {
        ((MainActivity)context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RServerClient.getInstance().disconnect();
                FullParRserverVisibility.set(View.GONE);
                RserverTitleIcon.set(CloudServiceEntry.disconnectedIcon);
                RserverConnected.set(false);

                Toast.makeText(context, context.getString(R.string.connect_rserver_fail), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }
    /**
     * Sets the connected icon and flag and shows a success toast; the device panel is handled by
     * the broadcast subscriber that calls this.
     */
    private void connectRserver() {
        ((MainActivity)context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RserverTitleIcon.set(CloudServiceEntry.connectedIcon);
                RserverConnected.set(true);
                Toast.makeText(context, R.string.connect_rserver_successful, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds ProjectItem from CloudSettings.instance.projects, labelling the default project
     * "Default" and selecting it; if none is marked default, the selection is left as it was.
     */
    private void setSpinnerProjects() {
        List<Project> projects = CloudSettings.instance.projects;
        ProjectItem.clear();
        for (int i = 0; i < projects.size(); i++) {
            if (projects.get(i).isDefault) {
                ProjectItem.add(new StringViewModel("Default"));
                // The selection is set before currentProjects is updated, so
                // projectSelectionObserver compares against the old index. For example, after
                // logout (-1) with the default at index 2, it sees -1 ≠ 2 and sends
                // ReplaceFileSystem, then records 2.
                ProjectSelectedPosition.set(i);
                CloudSettings.instance.currentProjects = i;
            } else {
                ProjectItem.add(new StringViewModel(projects.get(i).name));
            }
        }
    }

    /**
     * Sends ReplaceFileSystem only when the chosen index differs from CloudSettings' current one,
     * then records the choice in every case; the sender check ignores other observables.
     */
    private final Observer projectSelectionObserver =
            new Observer() {
                @Override
                public void onPropertyChanged(IObservable<?> property, Collection<Object> arg1) {
                    if (ProjectSelectedPosition == property) {
                        if (CloudSettings.instance.currentProjects != ProjectSelectedPosition.get()) {
                            BroadcastCommands.ReplaceFileSystem.send(this);
                        }
                        CloudSettings.instance.setCurrentProject(ProjectSelectedPosition.get());
                    }
                }
            };
}
