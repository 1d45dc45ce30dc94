/*
 * Drives a file browser whose top level lists one entry per configured service; opening an entry
 * fetches that provider's root asynchronously, after which folder children are streamed, sorted
 * folders-first, filtered and wrapped in node view models published through the bound Nodes list.
 * Observable flags mirror the browser state: navigating versus editing mode, one of three
 * navigation submodes, and loading or error status. Only one listing task is tracked at a time,
 * because registerNewAsyncTask cancels the previous one. Rename, copy, delete and folder creation
 * run asynchronously, and on success they re-list whatever folder is current when they finish.
 * Subclasses supply what a file click does and may adjust each freshly built child list.
 */
package com.selnovio.fiberizer.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.selnovio.fiberizer.AppPerms;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.viewmodels.impl.ArtificalNode;
import com.selnovio.fiberizer.viewmodels.impl.BlockingInterfaceAsyncCallback;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.async.AsyncCanceler;
import com.selnovio.filesystem.async.AsyncNode;
import com.selnovio.filesystem.async.AsyncProvider;
import com.selnovio.filesystem.async.BaseAsyncCallback;
import com.selnovio.filesystem.cloudapi.AbstractEntity;
import com.selnovio.filesystem.cloudapi.CloudTag;
import com.selnovio.filesystem.local.File;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.gui.FileSystemAbstrDialog;
import com.selnovio.gui.FileSystemDialog;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.debug.EmailUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.StringObservable;
import gueei.binding.v30.widget.PopupMenuBinderV30;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Subclasses provide handleNodeClick and postProcessNewNodesViewModels. When no blocker is passed
 * to the constructor, the instance blocks itself, which only toggles InterfaceBlocked.
 */
public abstract class FilesystemViewModel implements UserInteractionBlocker, Backable
{
	private Context context;
	/**
	 * Sorts folders before files, and entries of the same kind by the case-sensitive
	 * String.compareTo of their names. For example, "Zeta" sorts before "alpha" because 'Z' (0x5A)
	 * is less than 'a' (0x61), and any folder precedes any file whatever its name.
	 */
	private static Comparator<Node> nodeComparator = new Comparator<Node>()
	{
		@Override
		public int compare(Node lhs, Node rhs)
		{
			if(lhs.isFolder() == rhs.isFolder())
				return lhs.getName().name.compareTo(rhs.getName().name);
			else
				return lhs.isFolder() ? -1 : 1;
		}
	};

	/**
	 * The order of this list is the order of the top-level entries and the search order of
	 * findServiceForScheme.
	 */
	private List<ServiceEntry> services; // TODO: should be observed or reflected in UI
	/**
	 * Never null after construction, because NullFilesFilter stands in for it. It is consulted
	 * only for files; folders are always listed.
	 */
	private FilesFilter filesFilter;
	/**
	 * Read-only status comes from the runtime subclass. HandleNodeClick copies it into
	 * ReadOnlyMode after opening a node, and that flag stops a long click from entering editing
	 * mode.
	 */
	private boolean isReadOnly()
	{
		return this instanceof ReportsScreenFilesystemViewModel;
	}
	/**
	 * Passed to copyHereAsync, which uses it when pasting or uploading into a folder.
	 */
	private NamesGenerator namesGenerator;
	/**
	 * Asked with an empty initial value when a folder is created.
	 */
	private FilesystemNodeNameAsker newFolderNameAsker;
	/**
	 * Asked with the node's current name when a node is renamed.
	 */
	private FilesystemNodeNameAsker newNodeNameAsker;
	/**
	 * Only deletion waits for this asker's answer.
	 */
	private UserPermissionsAsker permissionAsker;

	//init in constructor:
	private FilesystemNodeViewModel rootNodeViewModel; //initialized in constructor 
	/**
	 * Reassigned each time buildNodeViewModelsForRootNode runs, so it points at the newest entry
	 * built for a service marked isCloud.
	 */
	private FilesystemNodeViewModel rootCloudNodeViewModel;
	//end init in constructor

	private FilesystemNodeViewModel currentFolderViewModel;

	/**
	 * Bound list of visible entries. It is always replaced wholesale by
	 * replaceFilesystemNodeViewModels or emptied by clearNodes, never patched in place.
	 */
	public final ArrayListObservable<FilesystemNodeViewModel> Nodes =
			new ArrayListObservable<>(FilesystemNodeViewModel.class);
	public final BooleanObservable NodesLoadingInProgress = new BooleanObservable(false);
	public final BooleanObservable NodesLoadingError = new BooleanObservable(false);
	/**
	 * Clipboard filled by Copy and emptied by startAsyncNodeCopying once it snapshots the nodes,
	 * so each copy can be pasted only once.
	 */
	public final ArrayListObservable<Node> CopiedNodes
			= new ArrayListObservable<>(Node.class);
	/**
	 * Holds the nodes picked for a send-to-cloud operation; it is emptied the same way when the
	 * copy starts.
	 */
	public final ArrayListObservable<Node> SendedNodes
			= new ArrayListObservable<>(Node.class);
	public final StringObservable CurrentFolderName = new StringObservable();
	/**
	 * switchNavigatingMode always sets NavigatingModeActive and EditingModeActive to opposite
	 * values.
	 */
	public final BooleanObservable NavigatingModeActive = new BooleanObservable(true);
	public final BooleanObservable EditingModeActive = new BooleanObservable(false);
	/**
	 * This flag, ProviderStreamingInProgressOrFailedModeActive and FoldersNavigatingModeActive
	 * form a one-of-three set kept by switchNavigationModeSubmode. It starts true to match the
	 * root listing shown by the constructor.
	 */
	public final BooleanObservable DataSourcesModeActive = new BooleanObservable(true);
	public final BooleanObservable ProviderStreamingInProgressOrFailedModeActive =
			new BooleanObservable(false);
	public final BooleanObservable FoldersNavigatingModeActive = new BooleanObservable(false);
	/**
	 * Set by blockInteraction and cleared by unblockInteraction when this instance acts as its own
	 * blocker.
	 */
	public final BooleanObservable InterfaceBlocked = new BooleanObservable(false);
	public final BooleanObservable ReadOnlyMode = new BooleanObservable(false);
	/**
	 * Set once from the constructor's filesViewLayoutId.
	 */
	public final IntegerObservable NavigatingItemLayoutId = new IntegerObservable(); //TODO: make model config or view config

	/**
	 * The first argument is the pressed node's view model. switchNavigatingMode runs before
	 * setChecked because it unchecks every node, which would otherwise clear the check just made.
	 */
	public final Command HandleNodeLongClick = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			if(args.length > 0)
			{
				FilesystemNodeViewModel model = (FilesystemNodeViewModel) args[0];
				if (!ReadOnlyMode.get() && NavigatingModeActive.get())
				{
					switchNavigatingMode(false);
					model.setChecked(true);
				}
			}
		}
	};
	/**
	 * In editing mode a click toggles the check mark. Otherwise it opens the node: a service entry
	 * loads its provider, a folder is listed, and a file goes to handleNodeClick.
	 */
	public final Command HandleNodeClick = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			if(args.length > 0)
			{
				FilesystemNodeViewModel model = (FilesystemNodeViewModel) args[0];
				if(EditingModeActive.get())
				{
					model.setChecked(!model.isChecked());
				}
				else
				{
					show(model);
					ReadOnlyMode.set(isReadOnly());
				}
			}
		}
	};
	public final Command GoBack = new Command()
	{
		@Override
		public void Invoke(View arg0, Object... arg1)
		{
			goBack();
		}
	};
	/**
	 * Casts the view's context to MainActivity, so this command works only inside that activity.
	 */
	public final Command ShowMenu = new Command()
	{
		@Override
		public void Invoke(View view, Object... arg1)
		{
			MainActivity activity = (MainActivity) view.getContext();
			activity.showDrawer(true);
		}
	};
	/**
	 * Does nothing at the top level, because its entries are services rather than a folder that
	 * can hold a new child.
	 */
	public final Command AddFolder = new Command()
	{
		@Override
		public void Invoke(View arg0, Object... arg1)
		{
			if(currentFolderViewModel != rootNodeViewModel)
				startAsyncFolderCreation();
		}
	};
	/**
	 * Toggles the selected flag, which is separate from the checked flag that Delete, Copy, Rename
	 * and the menus read.
	 */
	public final Command CheckNode = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			if(args.length > 0)
			{
				FilesystemNodeViewModel model = (FilesystemNodeViewModel) args[0];
				model.setSelected(!model.isSelected());
			}
		}
	};
	/**
	 * Clears every selection before entering editing mode.
	 */
	public final Command GoToEditingMode = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			for(FilesystemNodeViewModel model : Nodes)
				model.setSelected(false);
			switchNavigatingMode(false);
		}
	};
	/**
	 * Behaves like GoBack, because goBack leaves editing mode before moving to the parent.
	 */
	public final Command ExitEditingModeAndGoBack = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			goBack();
		}
	};
	/**
	 * The checked list is captured when the command runs, so the deletion targets those nodes even
	 * if checks change while permission is pending. A Denied result does nothing.
	 */
	public final Command Delete = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			final List<FilesystemNodeViewModel> items = getCheckedNodeViewModes();
			if(items.size() <= 0)
			{
				return;
			}
			UserPermissionsAsker.Callback callback = new UserPermissionsAsker.Callback()
			{
				@Override
				public void onPermissionResultReceived(UserPermissionsAsker.Callback.Result r)
				{
					if(r == UserPermissionsAsker.Callback.Result.Granted)
						startAsyncNodesDeletion(items.toArray(new FilesystemNodeViewModel[items.size()]));
				}
			};
			permissionAsker.askForPermission(callback);
		}
	};
	/**
	 * Replaces the clipboard instead of appending to it; with nothing checked, the clipboard ends
	 * up empty.
	 */
	public final Command Copy = new Command()
	{
		@Override
		public void Invoke(View view, Object... arg1)
		{
			List<FilesystemNodeViewModel> items = getCheckedNodeViewModes();
			CopiedNodes.clear();
			if(items.size() > 0)
			{
				for(FilesystemNodeViewModel item : items)
				{
					Node node = item.getNode();
					CopiedNodes.add(node);
				}
			}
		}
	};
	/**
	 * Passing null as the target makes startAsyncNodeCopying paste into the current folder.
	 */
	public final Command Paste = new Command()
	{
		@Override
		public void Invoke(View view, Object... arg1)
		{
			if(CopiedNodes.size() > 0)
			{
				startAsyncNodeCopying(null, CopiedNodes);
			}
		}
	};

	/**
	 * Clears selections and returns to navigating mode, which also unchecks every node.
	 */
	public final Command ExitEditingMode = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			for(FilesystemNodeViewModel model : Nodes)
				model.setSelected(false);
			switchNavigatingMode(true);
		}
	};

	/**
	 * The dialog browses the "cloudapi" scheme. The checked nodes are read when the dialog reports
	 * a chosen folder, not when this command runs.
	 */
	public final Command SendToCloud = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			FileSystemDialog dialog = new FileSystemDialog(context, new Pair<>("cloudapi", null), false,true, new FileSystemAbstrDialog.Callback()
			{
				@Override
				public void onSuccess(Node node)
				{
					List<FilesystemNodeViewModel> items = getCheckedNodeViewModes();
					SendedNodes.clear();
					if(items.size() > 0)
					{
						for (FilesystemNodeViewModel item : items)
						{
							Node checkedNode = item.getNode();
							SendedNodes.add(checkedNode);
						}
					}
					startAsyncNodeCopying(node, SendedNodes);
				}
			});
		}
	};

	/**
	 * Passes the current folder path with a trailing "/" and the full path of each checked node.
	 * An IOException from zipping is shown as a short toast.
	 */
	public final Command SendEmail = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			List<FilesystemNodeViewModel> checkedItems = getCheckedNodeViewModes();
			List<String> filenames = new ArrayList<>();
			String absoluteNameForEmail = currentFolderViewModel.getNode().getLocator().getPath().toString() + "/";
			for (FilesystemNodeViewModel item : checkedItems)
			{
				filenames.add(item.getNode().getLocator().getPath().toString());
			}
			try
			{
				EmailUtils.askUserToSendEmailWithZippedFiles(context, absoluteNameForEmail, filenames, context.getResources().getString(R.string.files));
			}
			catch (IOException e)
			{
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Writes the document next to the first checked node, using that node's locator. It relies on
	 * visibilityGenerateVscout to offer the item only when at least one file is checked.
	 */
	public final Command GenerateVscout = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			List<FilesystemNodeViewModel> items = getCheckedNodeViewModes();
			List<Node> nodes = new ArrayList<>(items.size());
			for (FilesystemNodeViewModel item : items)
			{
				nodes.add(item.getNode());
			}
			String defaultFileName = context.getString(R.string.default_name);
			((MainActivity)context).documentOperationsHelper.saveVscoutDocumentAndOpen(defaultFileName, "lmap", nodes.get(0).getLocator(), nodes);
		}
	};

	/**
	 * Inflates the editing menu bound to this view model, then each visibility helper removes the
	 * items that do not apply to the current checks and folder before the menu is shown.
	 */
	public final Command OpenPopubEdit = new Command()
	{
		@Override
		public void Invoke(View v, Object... args)
		{
			PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
			PopupMenuBinderV30 binder = new PopupMenuBinderV30();
			binder.createPopupMenu(v, popupMenu, R.menu.menu_popup_editing, FilesystemViewModel.this);
			visibilityCopy(popupMenu);
			visibilityAddFolder(popupMenu);
			visibilityRenameItem(popupMenu);
			visibilityDeleteEmailItems(popupMenu);
			visibilitySendToCloudItem(popupMenu);
			visibilityGenerateVscout(popupMenu);
			popupMenu.show();
		}
	};

	/**
	 * visibilityGoToEditingItem removes the paste item here, not an editing item.
	 */
	public final Command OpenPopubFileSystem = new Command()
	{
		@Override
		public void Invoke(View view, Object... args)
		{
			PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
			PopupMenuBinderV30 binder = new PopupMenuBinderV30();
			binder.createPopupMenu(view, popupMenu, R.menu.menu_popup_filesystem, FilesystemViewModel.this);
			visibilityAddFolder(popupMenu);
			visibilityGoToEditingItem(popupMenu);
			popupMenu.show();
		}
	};

	/**
	 * Ignored unless exactly one node is checked, which matches visibilityRenameItem.
	 */
	public final Command Rename = new Command()
	{
		@Override
		public void Invoke(View view, Object... arg1)
		{
			List<FilesystemNodeViewModel> items = getCheckedNodeViewModes();
			if(items.size() == 1)
			{
				startAsyncNodeRenaming(items.get(0));
			}
		}
	};

	/**
	 * Hook called with the filtered and sorted child view models before they are published to
	 * Nodes. The list passed in is the one that gets published.
	 */
	protected abstract void postProcessNewNodesViewModels(List<FilesystemNodeViewModel> nodeViewModels);
	/**
	 * Called only for nodes that are not folders and are not backed by a provider.
	 */
	protected abstract void handleNodeClick(FilesystemNodeViewModel model); //TODO: add extra params for callbacks

	/**
	 * The three mutually exclusive display states shown while navigating.
	 */
	private enum NavigatingModeSubmodes
	{ DataSourcesMode, ProviderStreamingInProgressOrFailedMode, FoldersNavigatingMode }

	/**
	 * filesFilter and userInteractionBlocker may be null, but the other references must not be.
	 * The subscriptions field initializer runs before this body, so subscribeToBroadcastCommands
	 * can use it. The root listing is built synchronously before the blocker is set.
	 */
	public FilesystemViewModel(List<ServiceEntry> services, FilesFilter filesFilter, NamesGenerator namesGenerator,
							   FilesystemNodeNameAsker newFolderNameAsker,
							   FilesystemNodeNameAsker newNodeNameAsker,
							   UserPermissionsAsker permissionsAsker,
							   final UserInteractionBlocker userInteractionBlocker,
							   final int filesViewLayoutId,
							   Context context)
	{
		// input data checks:
		ExceptionsUtils.throwIfArgumentIsNull(services, "services");
		ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");
		ExceptionsUtils.throwIfArgumentIsNull(newFolderNameAsker, "newFolderNameAsker");
		ExceptionsUtils.throwIfArgumentIsNull(newNodeNameAsker, "newNodeNameAsker");
		ExceptionsUtils.throwIfArgumentIsNull(permissionsAsker, "permissionsAsker");
		// A resource id of 0 is never a valid layout, so it is rejected here instead of failing
		// later in the view.
		if(filesViewLayoutId == 0)
		{ throw new IllegalArgumentException("layout ids can't be null"); }

		this.context = context;
		this.services = services;
		this.filesFilter = filesFilter != null ? filesFilter : new NullFilesFilter();
		this.namesGenerator = namesGenerator;
		this.newFolderNameAsker = newFolderNameAsker;
		this.newNodeNameAsker = newNodeNameAsker;
		this.permissionAsker = permissionsAsker;
		// The artificial root has no parent and no provider. goBack therefore stops at it, and
		// show treats it as an actual node.
		rootNodeViewModel = new FilesystemNodeViewModel(null, "Root node", "Root node not supposed to be shown to user", 0, new ArtificalNode());
		rootCloudNodeViewModel = null;

		NavigatingItemLayoutId.set(filesViewLayoutId);

		showRootFolder();
		setUserInteractionBlocker(userInteractionBlocker != null ? userInteractionBlocker : this);
		subscribeToBroadcastCommands();
	}

	/**
	 * Returns false at the top level so back() can report that nothing was handled. If re-listing
	 * the parent fails, the browser falls back to the top-level listing.
	 */
	private boolean goBack()
	{
		if (EditingModeActive.get())
		{
			switchNavigatingMode(true);
		}
		FilesystemNodeViewModel parent = currentFolderViewModel.getParent();
		if(parent == null)
			return false;
		else
		{
			showFolder(parent, AsyncFolderStreamingErrorHandlingType.ShowRoot);
			return true;
		}
	}

	/**
	 * Returns a new list in display order on each call, so callers can hold it while Nodes
	 * changes.
	 */
	private List<FilesystemNodeViewModel> getCheckedNodeViewModes()
	{
		ArrayList<FilesystemNodeViewModel> res = new ArrayList<>();
		for(FilesystemNodeViewModel model : Nodes)
		{
			if(model.isChecked())
				res.add(model);
		}
		return res;
	}

	/**
	 * Sets the streaming flag on every node currently listed.
	 */
	protected void visibleStreamingInProgressForAllNodes(boolean setStreaming)
	{
		for(FilesystemNodeViewModel node : Nodes)
		{
			node.setStreamingInProgress(setStreaming);
		}
	}

	/**
	 * Rename applies to exactly one node: with 0 checked or with 2 or more checked, the item is
	 * removed.
	 */
	private void visibilityRenameItem(PopupMenu popupMenu)
	{

		if (getCheckedNodeViewModes().size() != 1)
		{
			popupMenu.getMenu().removeItem(R.id.rename);
		}
	}

	/**
	 * Only the first checked node's scheme decides whether email is offered, so a mixed selection
	 * that starts with a "cloudapi" node hides email for all of them.
	 */
	private void visibilityDeleteEmailItems(PopupMenu popupMenu)
	{
		List<FilesystemNodeViewModel> checkedItems = getCheckedNodeViewModes();
		if (checkedItems.size() <= 0)
		{
			popupMenu.getMenu().removeItem(R.id.delete);
			popupMenu.getMenu().removeItem(R.id.send_email);
		}
		else
		{
			if ("cloudapi".equals(checkedItems.get(0).getNode().getLocator().getScheme()))
			{
				popupMenu.getMenu().removeItem(R.id.send_email);
			}
		}
	}

	/**
	 * Looks up the cloud service through the application's container rather than the services
	 * list. The item is hidden when nothing is checked, when that service is disconnected, or when
	 * the first checked node already uses its scheme.
	 */
	private void visibilitySendToCloudItem(PopupMenu popupMenu)
	{
		List<FilesystemNodeViewModel> checkedItems = getCheckedNodeViewModes();
		Service service = Application.current().getServicesContainer().getServiceForScheme("cloudapi");
		if (checkedItems.size() <= 0 || ! service.isConnected())
		{
			popupMenu.getMenu().removeItem(R.id.send_to_cloud);
		}
		else
		{
			if (checkedItems.get(0).getNode().getLocator().getScheme().equals(service.getScheme()))
				popupMenu.getMenu().removeItem(R.id.send_to_cloud);
		}
	}
	
	/**
	 * The item is removed unless isCheckedOnlySorFileAndActivateVscout approves the current
	 * checks.
	 */
	private void visibilityGenerateVscout(PopupMenu popupMenu)
	{
		if(!isCheckedOnlySorFileAndActivateVscout())
		{
			popupMenu.getMenu().removeItem(R.id.generate_vscout);
		}
	}

	/**
	 * True only when at least one node is checked and every checked node is a file of
	 * MimeTypes.SOR_FILE. For example, two such files plus one folder return false at the folder.
	 */
	private boolean isCheckedOnlySorFileAndActivateVscout()
	{
		List<FilesystemNodeViewModel> checkedItems = getCheckedNodeViewModes();
		if (checkedItems.size() == 0)
			return false;
		for(FilesystemNodeViewModel item : checkedItems)
		{
			Node node = item.getNode();
			if(!node.isFile() || !MimeTypes.SOR_FILE.equals(node.getName().mimeType))
				return false;
		}
		return true;
	}

	/**
	 * Copy is offered only when at least one node is checked.
	 */
	private void visibilityCopy(PopupMenu popupMenu)
	{
		List<FilesystemNodeViewModel> checkedItems = getCheckedNodeViewModes();
		if(checkedItems.size() <= 0)
		{
			popupMenu.getMenu().removeItem(R.id.copy);
		}
	}

	/**
	 * Paste is removed when the clipboard is empty or when the current folder uses the jobs scheme
	 * literal compared here.
	 */
	private void visibilityGoToEditingItem(PopupMenu popupMenu)
	{
		String schemeFolder = currentFolderViewModel.getNode().getLocator().getScheme();
		if(CopiedNodes.size() <= 0 || schemeFolder.equals("com-selnovio-jobs"))
		{
			popupMenu.getMenu().removeItem(R.id.paste);
		}
	}

	/**
	 * Creating folders is not offered inside the jobs scheme.
	 */
	private void visibilityAddFolder(PopupMenu popupMenu)
	{
		boolean jobsFolder = currentFolderViewModel.getNode().getLocator().getScheme().equals("com-selnovio-jobs");
		if(jobsFolder)
		{
			popupMenu.getMenu().removeItem(R.id.add_folder);
		}
	}

	/**
	 * Subscriptions are weak, so their handles are kept in the subscriptions field. A new-node
	 * event re-lists the current folder, falling back to the top level if that fails.
	 */
	private void subscribeToBroadcastCommands()
	{
		subscriptions.add(BroadcastCommands.NewNodeWasAddedToFilesystem.weakSubscribe(new EventSubscriber()
		{
			@Override
			public void onEventTriggered(String eventName, Object data, Bundle additionalInfo)
			{
				showFolder(currentFolderViewModel, AsyncFolderStreamingErrorHandlingType.ShowRoot);
			}
		}));
		subscriptions.add(BroadcastCommands.SaveAsCurrentDocument.weakSubscribe(new EventSubscriber()
		{
			@Override
			public void onEventTriggered(String s, Object o, Bundle bundle)
			{
			}
		}));
		subscriptions.add(BroadcastCommands.SaveAsToTempAndCopyToCloud.weakSubscribe(new EventSubscriber()
		{
			@Override
			public void onEventTriggered(String s, Object o, Bundle bundle)
			{
				// The event data is taken to be the Node to upload. The clipboard is emptied, and
				// the node is copied to the root of each service tagged CloudTag.
				final Node nodeToUpload = (Node) o;
				CopiedNodes.clear();

				// Rebuilding the root entries here also reassigns rootCloudNodeViewModel.
				ArrayList<FilesystemNodeViewModel> providersNodeViewModes = buildNodeViewModelsForRootNode();

				// Iterates entries built just now, not the ones shown in Nodes, so the upload does
				// not depend on the current listing.
				for(final FilesystemNodeViewModel nodeViewModel : providersNodeViewModes)
				{
					// Only services implementing CloudTag receive the upload; the isCloud flag on
					// ServiceEntry plays no part here.
					if(nodeViewModel.getService() instanceof CloudTag)
					{
						// Each cloud service fetches its provider root separately. The returned
						// canceler is not registered, so later navigation does not cancel these
						// fetches.
						AsyncProvider.getRootAsync(nodeViewModel.getProvider(), new BaseAsyncCallback<Node, FilesystemException>()
						{
							@Override
							public void onStart()
							{
							}

							@Override
							public void onSuccess(Node node)
							{
								// The root is stored on the freshly built entry. The one-element
								// list is then snapshotted and emptied by startAsyncNodeCopying,
								// and success re-lists the current folder.
								nodeViewModel.setNode(node);
								ArrayListObservable<Node> nodesToCopy = new ArrayListObservable<>(Node.class);
								nodesToCopy.add(nodeToUpload);
								startAsyncNodeCopying(nodeViewModel.getNode(), nodesToCopy);
							}

							@Override
							public void onError(FilesystemException ex)
							{
								// A failed root fetch switches the browser to its loading-error
								// state, whatever folder is shown.
								gotoLoadingErrorState();
							}
						});
					}
				}
			}
		}));
	}

	/**
	 * Holds the handles returned by weakSubscribe for as long as this view model exists.
	 */
	private Subscriptions subscriptions = new Subscriptions(); //we have weak subscriptions

	//
	// UserInteractionBlocker
	//
	private UserInteractionBlocker userInteractionBlocker;
	/**
	 * Lets the host treat back navigation as handled only when a parent folder exists.
	 */
	@Override public boolean back()
	{ return goBack(); }

	/**
	 * Goes through show, so a current service entry fetches its provider root again instead of
	 * re-listing a cached node.
	 */
	public void refreshFolderView()
	{ show(currentFolderViewModel); }

	/**
	 * Returns the first entry whose scheme matches, in services order, or null when none does.
	 */
	protected Service findServiceForScheme(String scheme)
	{
		for(ServiceEntry entry : services)
		{
			if(entry.service.getScheme().equals(scheme))
				return entry.service;
		}
		return null;
	}

	/**
	 * Each operation callback reads the blocker when it is constructed, so replacing the blocker
	 * affects only operations started afterwards.
	 */
	public void setUserInteractionBlocker(UserInteractionBlocker userInteractionBlocker)
	{ this.userInteractionBlocker = userInteractionBlocker; }
	@Override public void blockInteraction()
	{ AndroidBindingUtils.setIfDiffers(InterfaceBlocked, true); }
	@Override public void unblockInteraction()
	{ AndroidBindingUtils.setIfDiffers(InterfaceBlocked, false); }
	@Override public boolean isBlockInteraction()
	{ return InterfaceBlocked.get(); }

	//
	// GUI input:
	//
	private void show(FilesystemNodeViewModel nodeViewModel)
	{
		// A provider is present only on top-level service entries; every other entry wraps a Node.
		if(nodeViewModel.getProvider() != null)
		{ showServiceNode(nodeViewModel); }
		else
		{ showActualNode(nodeViewModel); }
	}

	/**
	 * Folders use ShowLoadingError, so a failed listing shows an error instead of jumping back to
	 * the top level.
	 */
	private void showActualNode(final FilesystemNodeViewModel nodeViewModel)
	{
		Node node = nodeViewModel.getNode();
		if(node.isFolder())
		{ showFolder(nodeViewModel, AsyncFolderStreamingErrorHandlingType.ShowLoadingError); }
		else
		{
			handleNodeClick(nodeViewModel);
		}
	}

	/**
	 * Blocks interaction during a filesystem operation, and on success re-lists the folder that is
	 * current when the operation finishes. Failures are left to the base class, with the given
	 * message id.
	 */
	private class ShowingFolderBlockingInterfaceAsyncCallback<Result> extends BlockingInterfaceAsyncCallback<Result>
	{
		ShowingFolderBlockingInterfaceAsyncCallback(int messageId)
		{
			super(messageId, userInteractionBlocker);
		}

		@Override public void onSuccess(Result result)
		{
			showFolder(FilesystemViewModel.this.currentFolderViewModel,
					AsyncFolderStreamingErrorHandlingType.ShowLoadingError);
		}
	}

	/**
	 * The new name keeps the node's existing MIME type; only the name string comes from the user.
	 */
	private void startAsyncNodeRenaming(final FilesystemNodeViewModel nodeViewModelToBeRenamed)
	{
		FilesystemNodeNameAsker.Callback o = new FilesystemNodeNameAsker.Callback()
		{
			@Override
			public void onUserStringReceived(String name)
			{
				Node node = nodeViewModelToBeRenamed.getNode();
				Name nodeName = node.getName();
				Name newName = new Name(name, nodeName.mimeType);
				AsyncNode.renameAsync(node, newName, new ShowingFolderBlockingInterfaceAsyncCallback<>(R.string.renaming_error));
			}
		};
		newNodeNameAsker.askForString(nodeViewModelToBeRenamed.getName(), o);
	}

	/**
	 * A null target means the current folder. Cloud-to-cloud copying is refused by checking only
	 * the first source node and the target, and in that case the list is left intact. Otherwise
	 * the nodes are snapshotted and the list is cleared before copying, so a second Paste does
	 * nothing.
	 */
	private void startAsyncNodeCopying(Node folderNode, ArrayListObservable<Node> nodes)
	{
		if (folderNode == null)
		{
			folderNode = currentFolderViewModel.getNode();
		}

		if(nodes.get(0) instanceof AbstractEntity && folderNode instanceof AbstractEntity)
		{
			BroadcastCommands.ShowMessage.send(this, R.string.can_not_copy_from_cloud_to_cloud, BroadcastCommands.ShowMessage.Duration.Short);
		}
		else
		{
			Node[] nodesToCopy = nodes.toArray(new Node[nodes.size()]);
			nodes.clear();
			AsyncNode.copyHereAsync(folderNode, nodesToCopy, namesGenerator,
					new ShowingFolderBlockingInterfaceAsyncCallback<Node.CopyingResult>(R.string.copying_error) {
						@Override // validate copying result:
						public void onSuccess(Node.CopyingResult copyingResult)
						{
							// CantBeCopiedHere counts as a completed call: the message is shown
							// and the folder is still re-listed.
							if(copyingResult == Node.CopyingResult.CantBeCopiedHere)
							{
								BroadcastCommands.ShowMessage.send(this,
										R.string.cant_be_copied_here, BroadcastCommands.ShowMessage.Duration.Short);
							}
							super.onSuccess(copyingResult);
						}
					});
		}
	}
	/**
	 * Unwraps the view models into nodes and deletes them in one asynchronous call, then re-lists
	 * the current folder on success.
	 */
	private void startAsyncNodesDeletion(FilesystemNodeViewModel[] nodeViewModels)
	{
		List<Node> nodes = new ArrayList<>(nodeViewModels.length);
		for(FilesystemNodeViewModel nodeViewModel : nodeViewModels)
			nodes.add(nodeViewModel.getNode());
		AsyncNode.deleteNodesAsync(nodes.toArray(new Node[nodes.size()])
				, new ShowingFolderBlockingInterfaceAsyncCallback<>(R.string.deletion_error));
	}
	/**
	 * The target folder is read when the name arrives, not when the dialog opens.
	 */
	private void startAsyncFolderCreation()
	{
		newFolderNameAsker.askForString("", new FilesystemNodeNameAsker.Callback()
		{
			@Override public void onUserStringReceived(String folderName)
			{
				AsyncNode.createFolderAsync(currentFolderViewModel.getNode(), folderName,
						new ShowingFolderBlockingInterfaceAsyncCallback<>(R.string.folder_creation_error));
			}
		});
	}

	/**
	 * Fetches the provider root and stores it on the entry, then lists it with ShowLoadingError.
	 * Registering the canceler aborts any earlier listing still running.
	 */
	private void startAsyncServiceNodeStreaming(final FilesystemNodeViewModel nodeViewModel)
	{
		AsyncCanceler canceler = AsyncProvider.getRootAsync(nodeViewModel.getProvider(), new BaseAsyncCallback<Node, FilesystemException>()
		{
			@Override public void onStart()
			{ gotoProviderStreamingInProgressState(nodeViewModel); }
			@Override public void onSuccess(Node node)
			{
				nodeViewModel.setNode(node);
				startAsyncFolderStreaming(nodeViewModel, AsyncFolderStreamingErrorHandlingType.ShowLoadingError, null);
			}
			@Override public void onError(FilesystemException ex)
			{ gotoLoadingErrorState(); }
		});
		registerNewAsyncTask(canceler);
	}

	/**
	 * A disconnected service shows a hint, a service without permission triggers the storage
	 * permission request, and only a connected, permitted service is streamed.
	 */
	private void showServiceNode(FilesystemNodeViewModel nodeViewModel)
	{
		if(!nodeViewModel.getService().isConnected())
			BroadcastCommands.ShowMessage.send(this, R.string.use_settings_to_connect_data_source, BroadcastCommands.ShowMessage.Duration.Long);
		else
			if(!nodeViewModel.getService().isHasPermission())
			{ AppPerms.requestStoragePermission((Activity)context); }
			else
			{ startAsyncServiceNodeStreaming(nodeViewModel); }
	}

	/**
	 * Chooses the failure path of a listing: show an error in place, or return to the top-level
	 * entries.
	 */
	protected enum AsyncFolderStreamingErrorHandlingType
	{
		ShowLoadingError,
		ShowRoot
	}

	/**
	 * Default filter that shows every file.
	 */
	private static class NullFilesFilter implements FilesFilter
	{
		@Override
		public boolean isFileShouldBeShown(Name name)
		{
			return true;
		}
	}

	/**
	 * Called after a listing has been published to Nodes.
	 */
	private interface AsyncFolderStreamingSuccessCallback
	{ void onAsyncFolderStreamingSuccess(); }

	/**
	 * Resolves a URL with ids into a locator and returns silently when no configured service owns
	 * its scheme or when that service is still logging in. On success it rebuilds the full
	 * ancestor chain so goBack walks the real parents, and on failure it shows the top level.
	 */
	private void startAsyncFolderStreaming(String urlWithIds, final AsyncFolderStreamingSuccessCallback callback)
	{
		Locator locator = Locator.makeFromUrlWithIds(urlWithIds);
		String scheme = locator.getScheme();
		Service service = findServiceForScheme(scheme);
		if(service == null) { return; }
		if(service.isAsyncLoginInProgress()) { return; }
		AsyncProvider.NodeRequest nodeRequest = new AsyncProvider.NodeRequest(service.getProvider(), locator);
		AsyncCanceler canceler = AsyncProvider.nodeForPathAsync(nodeRequest
				, new BaseAsyncCallback<Node, FilesystemException>()
		{
			@Override public void onStart() { gotoFolderStreamingInProgressState(rootNodeViewModel); }
			@Override public void onSuccess(Node node)
			{
				FilesystemNodeViewModel nodeViewModel = buildNodeViewModelsChainFromNode(node);
				startAsyncFolderStreaming(nodeViewModel, AsyncFolderStreamingErrorHandlingType.ShowLoadingError, callback);
			}
			@Override public void onError(FilesystemException ex) { gotoRootFolderListingState(); }
		});
		registerNewAsyncTask(canceler);
	}

	/**
	 * onStart clears the list and records the folder; onSuccess publishes the children and then
	 * runs the optional callback; onError follows errorHadndlingType.
	 */
	private void startAsyncFolderStreaming(final FilesystemNodeViewModel nodeViewModel
			, final AsyncFolderStreamingErrorHandlingType errorHadndlingType, final AsyncFolderStreamingSuccessCallback callback)
	{
		AsyncCanceler canceler = AsyncNode.getChildrenAsync(nodeViewModel.getNode(),
				new BaseAsyncCallback<List<Node>, FilesystemException>()
		{
			@Override public void onStart() { gotoFolderStreamingInProgressState(nodeViewModel); }
			@Override public void onSuccess(List<Node> children)
			{
				hideJobsFolderForLocalSystem(nodeViewModel, children);
				gotoFolderListingState(nodeViewModel, children);
				if(callback != null)
					callback.onAsyncFolderStreamingSuccess();
			}
			@Override public void onError(FilesystemException ex)
			{
				if (errorHadndlingType == AsyncFolderStreamingErrorHandlingType.ShowLoadingError)
				{
					gotoLoadingErrorState();
				}
				else if(errorHadndlingType == AsyncFolderStreamingErrorHandlingType.ShowRoot)
				{
					gotoRootFolderListingState();
				}
			}
		});
		registerNewAsyncTask(canceler);
	}

	/**
	 * Applies only when the listed folder is a local File. Children are matched by exact path
	 * string against the application's jobs folder path.
	 */
	private void hideJobsFolderForLocalSystem(FilesystemNodeViewModel nodeViewModel, List<Node> children)
	{
		// for user filesystem not providers:
		// TODO: make config
		if(nodeViewModel.getNode() instanceof File)
		{
			String jobsPath = Application.current().getDataJobsFolderPath().getPath();
			for(int i = 0; i < children.size(); i++)
			{
				Node node = children.get(i);
				String nodePath = node.getLocator().getPath().toString();
				if(nodePath.equals(jobsPath))
				{
					children.remove(node);
				}
			}
		}
	}

	/**
	 * The top-level entry is listed synchronously; every other folder is streamed.
	 */
	protected void showFolder(FilesystemNodeViewModel nodeViewModel
			, AsyncFolderStreamingErrorHandlingType errorHandlingType)
	{
		Node baseFolder = nodeViewModel.getNode();
		if(nodeViewModel == rootNodeViewModel)
		{
			showRootFolder();
		}
		else
		{
			startAsyncFolderStreaming(nodeViewModel, errorHandlingType, null);
		}
	}

	/**
	 * Cancels the pending task first so that a late result cannot overwrite the top-level listing.
	 */
	public void showRootFolder()
	{
		cancelPendingAsyncTask();
		gotoRootFolderListingState();
	}

	/**
	 * Only one task is tracked. The field is cleared even when there was nothing to cancel.
	 */
	private void cancelPendingAsyncTask()
	{
		if(currAsyncCanceler != null)
			currAsyncCanceler.cancel();
		currAsyncCanceler = null;
	}

	/**
	 * Starting a new task always cancels the previous one, so results from an abandoned folder are
	 * dropped.
	 */
	protected void registerNewAsyncTask(AsyncCanceler newAsyncCanceler)
	{
		cancelPendingAsyncTask();
		currAsyncCanceler = newAsyncCanceler;
	}

	private AsyncCanceler currAsyncCanceler;

	//
	// Binding updaters:
	//
	private void updateCurrentFolderReference(FilesystemNodeViewModel nodeViewModel)
	{
		// The name is read from the view model, so CurrentFolderName follows the folder actually
		// listed.
		currentFolderViewModel = nodeViewModel;
		CurrentFolderName.set(currentFolderViewModel.getName());
	}

	/**
	 * Clears and then adds, so bound views see the list emptied before the new entries arrive.
	 */
	private void replaceFilesystemNodeViewModels(List<FilesystemNodeViewModel> list)
	{
		Nodes.clear();
		Nodes.addAll(list);
	}

	private void clearNodes()
	{
		Nodes.clear();
	}

	private void enableNodesLoadingFlag()
	{
		NodesLoadingInProgress.set(true);
	}

	private void disableNodesLoadingErrorFlag()
	{
		NodesLoadingError.set(false);
	}

	private void enableNodesLoadingErrorFlag()
	{
		NodesLoadingError.set(true);
	}

	private void disableNodesLoadingFlag()
	{
		NodesLoadingInProgress.set(false);
	}

	/**
	 * Every node is unchecked in both directions, and each node's own editing flag follows the new
	 * mode.
	 */
	private void switchNavigatingMode(boolean show)
	{
		EditingModeActive.set(!show);
		NavigatingModeActive.set(show);


		for (FilesystemNodeViewModel model : Nodes)
		{
			model.setEditingModeActive(!show);
			model.setChecked(false);
		}
	}

	/**
	 * All three flags are reset before one is set, which keeps exactly one submode active.
	 */
	private void switchNavigationModeSubmode(NavigatingModeSubmodes mode)
	{
		// reset all:
		AndroidBindingUtils.setIfDiffers(DataSourcesModeActive, false);
		AndroidBindingUtils.setIfDiffers(ProviderStreamingInProgressOrFailedModeActive, false);
		AndroidBindingUtils.setIfDiffers(FoldersNavigatingModeActive, false);
		// set concrete mode:
		switch (mode)
		{
			case DataSourcesMode:
			{
				DataSourcesModeActive.set(true); //TODO: make by bool flag
			}
			break;
			case ProviderStreamingInProgressOrFailedMode:
			{
				ProviderStreamingInProgressOrFailedModeActive.set(true);
			}
			break;
			case FoldersNavigatingMode:
			{
				FoldersNavigatingModeActive.set(true);
			}
			break;
		}
	}

	//
	// Factory. State changer
	//
	private void gotoProviderStreamingInProgressState(FilesystemNodeViewModel nodeViewModel)
	{
		// Records the entry as current without updating CurrentFolderName, which keeps its
		// previous value until a listing succeeds.
		disableNodesLoadingErrorFlag();
		enableNodesLoadingFlag();
		clearNodes();
		currentFolderViewModel = nodeViewModel; //TODO: change logic
		switchNavigationModeSubmode(NavigatingModeSubmodes.ProviderStreamingInProgressOrFailedMode);
	}

	/**
	 * The same as the provider state, except that the submode is left unchanged.
	 */
	private void gotoFolderStreamingInProgressState(FilesystemNodeViewModel nodeViewModel)
	{
		disableNodesLoadingErrorFlag();
		enableNodesLoadingFlag();
		clearNodes();
		currentFolderViewModel = nodeViewModel;
	}

	/**
	 * Reapplies the current mode to the new node models, so a listing that arrives during editing
	 * keeps them in editing mode with no checks.
	 */
	private void gotoFolderListingState(FilesystemNodeViewModel nodeViewModel, List<Node> children)
	{
		disableNodesLoadingErrorFlag();
		disableNodesLoadingFlag();
		updateCurrentFolderReference(nodeViewModel);
		replaceFilesystemNodeViewModels(buildNodeViewModelsForChildren(nodeViewModel, children));
		switchNavigatingMode(NavigatingModeActive.get());
		switchNavigationModeSubmode(NavigatingModeSubmodes.FoldersNavigatingMode);
	}

	/**
	 * Rebuilds the service entries each time, which also refreshes rootCloudNodeViewModel.
	 */
	private void gotoRootFolderListingState()
	{
		disableNodesLoadingErrorFlag();
		disableNodesLoadingFlag();
		updateCurrentFolderReference(rootNodeViewModel);
		replaceFilesystemNodeViewModels(buildNodeViewModelsForRootNode());
		switchNavigationModeSubmode(NavigatingModeSubmodes.DataSourcesMode);
	}

	/**
	 * The current folder is left unchanged, so refreshFolderView retries the same folder.
	 */
	private void gotoLoadingErrorState()
	{
		disableNodesLoadingFlag();
		enableNodesLoadingErrorFlag();
		clearNodes();
	}

	/**
	 * Each call builds new entries under rootNodeViewModel, one per service, in services order.
	 */
	private ArrayList<FilesystemNodeViewModel> buildNodeViewModelsForRootNode() //TODO: make virtual, this isn't depend from model
	{
		ArrayList<FilesystemNodeViewModel> res = new ArrayList<FilesystemNodeViewModel>();

		// TODO: should be added/removed using stream / sync,
		// ideally we should not recreate this objectes when switching
		//
		for(ServiceEntry entry : services)
		{
			// New view models are created on each call. rootCloudNodeViewModel ends up as the last
			// entry marked isCloud.
			FilesystemNodeViewModel nodeViewModel
					= new FilesystemNodeViewModel(rootNodeViewModel, entry.title, "", entry.connectedIcon, entry.disconnectedIcon, entry.service);
			res.add(nodeViewModel);
			if (entry.isCloud)
				rootCloudNodeViewModel = nodeViewModel;
		}
		return res;
	}

	/**
	 * Sorts a copy, so the caller's list keeps its order, and filters after sorting. For example,
	 * [b.txt, A, a.txt] with a filter that rejects b.txt gives [A, a.txt].
	 */
	private List<FilesystemNodeViewModel> buildNodeViewModelsForChildren(FilesystemNodeViewModel nodeViewModel, List<Node> nodes)
	{
		ArrayList<Node> sortedNodes = new ArrayList<>(nodes);
		Collections.sort(sortedNodes, nodeComparator);
		List<FilesystemNodeViewModel> list = new ArrayList<>(sortedNodes.size());
		for(Node node : sortedNodes)
		{
			boolean isFile = !node.isFolder();
			if(isFile && !filesFilter.isFileShouldBeShown(node.getName()))
			{
				continue;
			}
			FilesystemNodeViewModel nodeViewModelModel
					= new FilesystemNodeViewModel(nodeViewModel, node);
			list.add(nodeViewModelModel);
		}
		postProcessNewNodesViewModels(list);
		return list;
	}

	/**
	 * Collects the node and its ancestors upward, then wraps them from the topmost down under
	 * rootNodeViewModel. For example, c with parent b under a collects [c, b, a] and builds a,
	 * then b, then c, returning c.
	 */
	protected FilesystemNodeViewModel buildNodeViewModelsChainFromNode(Node node)
	{  //TODO: make host for folders (or via locator or using node
		List<Node> nodes = new ArrayList<>();
		while (node != null)
		{
			nodes.add(node);
			node = node.getParent();
		}
		FilesystemNodeViewModel rootParent = rootNodeViewModel;

		for (int i = nodes.size()-1; i>=0; i--)
		{
			FilesystemNodeViewModel currentElement = new FilesystemNodeViewModel(rootParent, nodes.get(i));
			rootParent = currentElement;
		}
		return rootParent;
	}


	//
	// USer permissions asker (TODO: via async)
	//
	public interface UserPermissionsAsker
	{
		/**
		 * Reports the user's answer asynchronously; only Granted lets deletion proceed.
		 */
		public static interface Callback
		{
			public enum Result { Denied, Granted };
			public void onPermissionResultReceived(Result result);
		};

		public void askForPermission(Callback cbk);
	}

	//
	// FilesFilter
	//
	public interface FilesFilter
	{
		// TODO:LOW PRIO: maybe better to use Locator as input parameter,
		// in some cases it can be required, but not sure
		public boolean isFileShouldBeShown(Name name);
	}

	//
	// Files name asker
	//
	public interface FilesystemNodeNameAsker
	{
		/**
		 * Receives the text the user entered.
		 */
		public static interface Callback
		{ void onUserStringReceived(String text); }

		// TODO:LOW PRIO: change to async
		public void askForString(String initialValue, Callback cbk);
	}

	//
	// data used for building provider's sub nodes
	//
	public static class ServiceEntry //TODO: change to icon context provider
	{
		/**
		 * Wrapped by the top-level entry built for this service.
		 */
		public final Service service;
		public final String title;
		public final int connectedIcon;
		public final int disconnectedIcon;
		/**
		 * Marks the entry that buildNodeViewModelsForRootNode stores in rootCloudNodeViewModel.
		 */
		public final boolean isCloud;
		/**
		 * Rejects a null service or title, and rejects 0 for either icon because 0 is not a valid
		 * resource id.
		 */
		public ServiceEntry(Service service,
							String title, int connectedIcon, int disconnectedIcon, boolean isCloud)
		{
			ExceptionsUtils.throwIfArgumentIsNull(service, "service");
			ExceptionsUtils.throwIfArgumentIsNull(title, "title");
			if(connectedIcon == 0 || disconnectedIcon == 0)
			{ throw new IllegalArgumentException("icons can't be 0"); }
			this.service = service;
			this.title = title;
			this.connectedIcon = connectedIcon;
			this.disconnectedIcon = disconnectedIcon;
			this.isCloud = isCloud;
		}
	}
}
