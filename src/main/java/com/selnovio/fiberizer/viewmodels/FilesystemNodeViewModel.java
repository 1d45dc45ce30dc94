/*
 * Turns either a filesystem node or a login-backed service into one row of observable fields for
 * data binding. A node row gets its name, its modification date formatted as text and an icon
 * picked from folder type, job depth or MIME type, and it never receives connection updates. A
 * service row copies the service's current connection and login-in-progress state, then follows
 * later changes through weak subscriptions kept in the subscriptions field. The private
 * constructor requires exactly one of node or service, and the second public constructor leaves
 * service null.
 */
package com.selnovio.fiberizer.viewmodels;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Provider;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.veex.Job;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;

import java.text.DateFormat;
import java.util.Date;

public class FilesystemNodeViewModel {
  public final StringObservable Name = new StringObservable();
  public final StringObservable Info = new StringObservable();
  public final IntegerObservable ConnectedIcon = new IntegerObservable();
  public final IntegerObservable DisconnectedIcon = new IntegerObservable();
  public final BooleanObservable LoadingInProgress = new BooleanObservable(false);
  public final BooleanObservable Connected = new BooleanObservable(true);
  public final BooleanObservable Selected = new BooleanObservable(false);
  public final BooleanObservable Dirty = new BooleanObservable(false);
  public final BooleanObservable ActiveDocument = new BooleanObservable(false);
  public final BooleanObservable SelectedText = new BooleanObservable(false);
  public final BooleanObservable IsChecked = new BooleanObservable(false);
  public final BooleanObservable EditingModeActive = new BooleanObservable(false);
  public final IntegerObservable OptionalIcon = new IntegerObservable(0);

  private final Subscriptions subscriptions = new Subscriptions();

  private final Service service;
  private final FilesystemNodeViewModel parent;

  /**
   * Not final: setNode replaces only this reference, so Name, Info and the icons keep the values
   * computed when the item was built.
   */
  private Node node;

  /// <summary>  Item is only data item based on information got from given node </summary>
  public FilesystemNodeViewModel(FilesystemNodeViewModel parent, Node node) {
    // A null node is rejected before any field is read; service stays null, so getProvider returns
    // null and no subscriptions are made.
    ExceptionsUtils.throwIfArgumentIsNull(node, "node");
    this.parent = parent;
    this.node = node;

    this.Name.set(node.getName().name);

    Date modificationDate =  node.getModificationDate();
    // With no modification date the info text is empty; otherwise it uses the default locale's
    // date-time format.
    this.Info.set( modificationDate == null ?
            "" : DateFormat.getDateTimeInstance().format(modificationDate));

    int iconId = getIconForNode(this.node);
    this.ConnectedIcon.set( iconId );
    // A plain node has no connection state, so both icons are the same and Connected keeps its
    // initial true.
    this.DisconnectedIcon.set( this.ConnectedIcon.get() );
    this.service = null;
  }

  private FilesystemNodeViewModel(FilesystemNodeViewModel parent,
                                  String name, String info, int connectedIconId, int disconnectedIconId,
                                  Node node, Service service) {
    // This parses as (node is null) == (service is null), so it throws when both are null or both
    // are set; for example, node set and service null gives false == true, so construction
    // continues.
    if (null == node == (null == service))
      throw new IllegalArgumentException("one of node or service shouldn't be null, but not both of them");

    this.Name.set(name);
    this.Info.set(info);
    this.ConnectedIcon.set(connectedIconId);
    this.DisconnectedIcon.set(disconnectedIconId);

    // Node rows count as connected, while service rows start from the service's current state so
    // the view is correct before any event arrives.
    this.Connected.set(null == service || service.isConnected());
    this.setStreamingInProgress(null != service && service.isAsyncLoginInProgress());

    this.parent = parent;
    this.node = node;
    this.service = service;

    if (null != service) {
      subscribeToServiceStateChanges(this.service);
      subscribeToServicesLogInProcessNotifications(this.service);
    }
  }

  public FilesystemNodeViewModel(FilesystemNodeViewModel parent, String name, String info,
                                 int iconId, Node node) {
    this(parent, name, info, iconId, iconId, node, null);
    ExceptionsUtils.throwIfArgumentIsNull(node, "node");
  }

  /// <summary> Represent a loadable item backed by a service </summary>
  public FilesystemNodeViewModel(FilesystemNodeViewModel parent,
                                 String name, String info, int connectedIconId, int disconnectedIconId,
                                 Service service) {
    this(parent, name, info, connectedIconId, disconnectedIconId, null, service);
    ExceptionsUtils.throwIfArgumentIsNull(service, "service");
  }

  /**
   * Login and logout events update Connected, and the login-result callbacks below set the same
   * flag, so either path can change it.
   */
  private void subscribeToServiceStateChanges(Service service) {
    this.subscriptions.add(
        service.weakSubscribeToStateChanges(
            new Service.StateChangesObserver() {
              @Override
              public void loggedIn() {
                FilesystemNodeViewModel.this.Connected.set(true);
              }

              @Override
              public void loggedOut() {
                FilesystemNodeViewModel.this.Connected.set(false);
              }
            }));
  }

  /**
   * logInStarted and logInFinished turn LoadingInProgress on and off around the attempt, while
   * success and failure decide Connected.
   */
  private void subscribeToServicesLogInProcessNotifications(Service service) {
    this.subscriptions.add(
        service.weakSubscribeToLogInProcessNotifications(
            new Service.LogInProcessObserver() {
              @Override
              public void logInStarted() {
                FilesystemNodeViewModel.this.setStreamingInProgress(true);
              }

              @Override
              public void logInSuccess(SuccessDetails details) {
                FilesystemNodeViewModel.this.Connected.set(true);
              }

              @Override
              public void logInFailure(FailureDetails details) {
                FilesystemNodeViewModel.this.Connected.set(false);
              }

              @Override
              public void logInFinished() {
                FilesystemNodeViewModel.this.setStreamingInProgress(false);
              }
            }));
  }

  /**
   * Folders that are Job instances get an icon based on their depth, and other folders get the
   * generic folder icon; files are matched by MIME type, where both report types share one icon
   * and anything else gets the unknown icon.
   */
  private static int getIconForNode(Node node) {
    if (node.isFolder()) {
      if (node instanceof Job)
        return getIconForVeexSystem(node);
      else
        return R.drawable.file_list_folder;
    }
    MimeType mimeType = node.getName().mimeType;
    if (mimeType.equals(MimeTypes.SOR_FILE)) {
      return R.drawable.file_list_trace;
    }
    else if (mimeType.equals(MimeTypes.SOR_REPORT_FILE)) {
      return R.drawable.file_list_report;
    }
    else if (mimeType.equals(MimeTypes.REPORT_FILE)) {
      return R.drawable.file_list_report;
    }
    else if (mimeType.equals(MimeTypes.SCOPE_FILE)) {
      return R.drawable.file_list_scope;
    }
    else if (mimeType.equals(MimeTypes.OPM_FILE)) {
      return R.drawable.file_list_opm;
    }
    else if (mimeType.equals(MimeTypes.LMAP_FILE)) {
      return R.drawable.file_list_lmap;
    }
    else {
      return R.drawable.file_list_unknown;
    }
  }

  private static int getIconForVeexSystem(Node node) {
    String s = node.getLocator().getPath().toString();
    String jobsFolderPath = Application.current().getDataJobsFolderPath().getAbsolutePath();
    // replaceFirst treats the jobs folder path as a regular expression and removes its first
    // match, leaving the part below the jobs folder.
    s = s.replaceFirst(jobsFolderPath, "");

    // depth below the jobs folder: job / cable / fiber / trace
    int count = s.length() - s.replace("/", "").length();
    switch (count){
      case 1:
        return R.drawable.job_item;
      case 2:
        return R.drawable.cable_item;
      case 3:
        return R.drawable.fiber_item;
      case 4:
        return R.drawable.trace_item;
      // Depth 0 or more than 4 returns 0 instead of a drawable id.
      default:
        return 0;
    }
  }

  public FilesystemNodeViewModel getParent() {
    return this.parent;
  }

  public Node getNode() {
    return this.node;
  }
  public void setNode(Node value) {
    this.node = value;
  }

  public Provider getProvider() {
    // Node-backed items have no service, so they report no provider.
    return this.service == null ? null : this.service.getProvider();
  }

  public Service getService() {
    return this.service;
  }

  public void setStreamingInProgress(boolean value) {
    AndroidBindingUtils.setIfDiffers(this.LoadingInProgress, value);
  }

  public String getName() {
    return Name.get();
  }

  public void setSelected(boolean value) {
    AndroidBindingUtils.setIfDiffers(this.Selected, value);
  }

  public boolean isSelected() {
    return this.Selected.get();
  }

  public void setChecked(boolean value) {
    AndroidBindingUtils.setIfDiffers(this.IsChecked, value);
  }

  public boolean isChecked() {
    return this.IsChecked.get();
  }

  public void setEditingModeActive(boolean value) {
    AndroidBindingUtils.setIfDiffers(this.EditingModeActive, value);
  }
}
