/*
 * Shows a modal dialog for browsing local and cloud storage and picking a node. The constructor
 * builds the view and creates a root entry for each storage service. Once the dialog is shown, it
 * resolves a starting path on a worker thread and lists that folder on the UI thread. Navigation
 * refills the shared items list, sets currentItem and tells the adapter to redraw; a null
 * currentItem means the list of storage roots is shown. A picked file or the select button hands
 * the node to the Callback.
 */
package com.selnovio.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.activities.MimeTypesFilesFilter;
import com.selnovio.fiberizer.viewmodels.impl.BlockingInterfaceAsyncCallback;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.async.AsyncNode;
import com.selnovio.filesystem.async.BaseAsyncCallback;
import com.selnovio.filesystem.local.File;
import com.selnovio.gui.adapters.FileSystemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSystemAbstrDialog {
    /**
     * Backing list of the adapter built in initView, which is given this same list. It is cleared
     * and refilled in place, so the adapter sees each change after notifyDataSetChanged.
     */
    protected List<Item> items = new ArrayList<>();
    protected ListView listView;
    /**
     * Folder whose contents are listed. It is null while the list of storage roots is shown, and
     * back navigation and folder creation then do nothing.
     */
    protected Item currentItem;
    protected Context context;
    protected TypesMapper typesMapper;
    protected Callback callback;
    protected boolean isIncludeLocal;
    protected boolean isIncludeCloud;
    protected AlertDialog alertDialog;
    private RelativeLayout rlProgressBar;
    private FileSystemAdapter itemsAdapter;
    protected MimeTypesFilesFilter mimeTypesFilesFilter;
    private TextView tvNameFolder;
    /**
     * Root entries built once in makeRootItems. Either one stays null if building it throws, and
     * it is then left out of the root list.
     */
    private Item rootLocalItem;
    private Item rootCloudItem;
    private ImageView ivBack;
    private ImageView ivNewFolder;

    /**
     * Root items are built before the dialog exists. The show listener resolves the start path on
     * a new thread because getItemFromPath may query a provider. The result is posted back with
     * runOnUiThread, which needs context to be an Activity.
     */
    public FileSystemAbstrDialog(Context context, final TypesMapper typesMapper, Callback callback, boolean isIncludeLocal, boolean isIncludeCloud,
                                 final Pair<String, String> path) {
        // dialog part
        this.context = context;
        this.typesMapper = typesMapper;
        this.mimeTypesFilesFilter = MimeTypesFilesFilter.make(typesMapper.getMimeTypes());
        this.callback = callback;
        this.isIncludeLocal = isIncludeLocal;
        this.isIncludeCloud = isIncludeCloud;
        View view = inflateLayout();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        setDialogListeners(alertDialogBuilder);
        alertDialogBuilder.setView(setSizeDialog(context, view));
        // Not cancelable, so the dialog closes only through its buttons or a picked file.
        alertDialogBuilder.setCancelable(false);
        makeRootItems();
        alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                rlProgressBar.setVisibility(View.VISIBLE);
                Thread threadAsync = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the path cannot be resolved, the exception is only printed and no
                            // folder is loaded.
                            final Item item = getItemFromPath(path);
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    asyncFolderStreaming(item);
                                }
                            });
                        } catch (FilesystemException e) {
                            e.printStackTrace();
                        }
                    }
                });
                threadAsync.start();
            }
        });
        alertDialog.show();
        initView(view);
    }

    private void setDialogListeners(AlertDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setPositiveButton(context.getString(R.string.select_folder), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hands back the folder being viewed; setVisibilitySelectButton hides this button
                // on the root list.
                FileSystemAbstrDialog.this.callback.onSuccess(currentItem.node);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Hides the select button on the root list and whenever the mapper has any MIME type, so
     * picking a folder is offered only when no file filter applies. For example, one MIME type
     * hides the button even inside a folder.
     */
    protected void setVisibilitySelectButton(boolean isRoot) {
        boolean isHidden = false;
        if (isRoot || typesMapper.getMimeTypes().size() != 0) {
            isHidden = true;
        }
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Each root is built in its own try, so a failure of one service still leaves the other root
     * usable.
     */
    private void makeRootItems() {
        try {
            rootLocalItem = makeFilesystemItem();
        } catch (FilesystemException e) {
            e.printStackTrace();
        }
        try {
            rootCloudItem = makeCloudApiItem();
        } catch (FilesystemException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the storage roots allowed by the include flags. Back is hidden because there is no
     * level above.
     */
    protected void setRootFolder() {
        ivBack.setVisibility(View.INVISIBLE);
        items.clear();
        if (isIncludeLocal && rootLocalItem != null) {
            items.add(rootLocalItem);
        }
        if (isIncludeCloud && rootCloudItem != null) {
            items.add(rootCloudItem);
        }
        tvNameFolder.setText(context.getString(R.string.data_sources_category));
        currentItem = null;
        setVisibilitySelectButton(true);
        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * Folders sort before files, and within each group nodes sort by name with String.compareTo,
     * so uppercase names come before lowercase ones.
     */
    private Comparator<Node> nodeComparator = new Comparator<Node>() {
        @Override
        public int compare(Node n1, Node n2) {
            if (n1.isFolder() == n2.isFolder()) {
                return n1.getName().name.compareTo(n2.getName().name);
            }
            return n1.isFolder() ? -1 : 1;
        }
    };

    /**
     * Sorts the given list in place, so the caller's list is reordered. Only nodes that pass
     * isHasIncludeNode are then kept.
     */
    private void setFolder(Item item, final List<Node> folderContents) {
        Collections.sort(folderContents, nodeComparator);
        items.clear();

        for(Node node: folderContents) {
            if (isHasIncludeNode(node)) {
                // Entries inside a folder take their label from the locator name and have zero
                // icons and no service.
                items.add(new Item(node.getLocator().getName(), node));
            }
        }

        currentItem = item;
        ivBack.setVisibility(View.VISIBLE);
        tvNameFolder.setText(currentItem.name);
        ivNewFolder.setVisibility(View.VISIBLE);
        setVisibilitySelectButton(false);
        itemsAdapter.notifyDataSetChanged();
    }

    protected View inflateLayout() {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the builder attaches the view through setView.
        return layoutInflater.inflate(R.layout.filesystem_dialog, null);
    }

    protected void initView(View view) {
        listView = (ListView) view.findViewById(R.id.dialog_lv_filesystem);
        itemsAdapter = new FileSystemAdapter(context, items);
        listView.setAdapter(itemsAdapter);
        rlProgressBar = (RelativeLayout) view.findViewById(R.id.dialog_pb_filesystem);

        ivBack = (ImageView) view.findViewById(R.id.file_system_dialog_iv_back);
        tvNameFolder = (TextView) view.findViewById(R.id.file_system_dialog_iv_current_folder);
        ivNewFolder = (ImageView) view.findViewById(R.id.file_system_dialog_iv_new_folder);

        listView.setOnItemClickListener(onItemClickListener);
        ivBack.setOnClickListener(onClickListener);
        ivNewFolder.setOnClickListener(onClickListener);
    }

    /**
     * Resolves the start folder from a scheme and id pair. A null path, a local scheme with no id,
     * or an unknown local id give the local root. Any other scheme uses the cloud service, falling
     * back to the local root if that service is not connected. Otherwise the result is the cloud
     * node, or the cloud root if the id is null or not found.
     */
    public static Item getItemFromPath(Pair<String, String> path) throws FilesystemException {
        ServicesContainer servicesContainer = Application.current().getServicesContainer();

        if (path == null) {
            return makeFilesystemItem();
        }

        if ("com-selnovio-filesystem-local".equals(path.first)) {
            Service service = servicesContainer.getServiceForScheme("com-selnovio-filesystem-local");
            if (path.second != null) {
                Node node = service.getProvider().getNodeById(path.second);
                if (node == null) {
                    return makeFilesystemItem();
                }

                return new Item(node.getName().name, node);
            }

            return makeFilesystemItem();
        }

        // Any scheme other than the local one falls through to the cloud service.
        Service service = servicesContainer.getServiceForScheme("cloudapi");

        if (!service.isConnected()) {
            return makeFilesystemItem();
        }

        if (path.second != null) {
            Node node = service.getProvider().getNodeById(path.second);
            if (node == null) {
                return makeCloudApiItem();
            }

            return new Item(node.getName().name, node);
        }

        return makeCloudApiItem();
    }

    /**
     * Root entries carry both icons and their service, which onItemClick uses to skip disconnected
     * storage.
     */
    public static Item makeFilesystemItem() throws FilesystemException {
        Application app = Application.current();
        Service service = app.getServicesContainer().getServiceForScheme("com-selnovio-filesystem-local");
        String nameLocal = app.getString(R.string.local_files);
        return new Item(nameLocal,
                R.drawable.file_list_local, R.drawable.file_list_local_grayscale,
                service.getProvider().getRoot(), service);
    }

    public static Item makeCloudApiItem() throws FilesystemException {
        Application app = Application.current();
        Service service = app.getServicesContainer().getServiceForScheme("cloudapi");
        String nameCloudApi = app.getString(R.string.fiberizer_cloud);
        return new Item(nameCloudApi,
                R.drawable.file_list_cloud, R.drawable.file_list_cloud_grayscale,
                service.getProvider().getRoot(), service);
    }

    // подгрузка дочерних элементов
    protected void asyncFolderStreaming(Item item) {
        // Loads the item's children through AsyncNode. On success the item becomes the current
        // folder; on error the current list stays as it was and only the overlay is hidden.
        AsyncNode.getChildrenAsync(item.node, new BaseAsyncCallback<List<Node>, FilesystemException>() {
            @Override
            public void onStart() {
                rlProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(List<Node> folderContents) {
                setFolder(item, folderContents);
                rlProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(FilesystemException error) {
                rlProgressBar.setVisibility(View.GONE);
            }
        });
    }
    // подгрузка дочерних элементов от родителя
    private void asyncParentFolderStreaming(Item item) {
        // A null item is the root list, which has no parent.
        if (item == null) {
            return;
        }

        // just go to filesystems level
        if (item.node.getId() == null) {
            setRootFolder();
            rlProgressBar.setVisibility(View.GONE);
            return;
        }

        AsyncNode.getChildrenFromParentAsync(item.node, new BaseAsyncCallback<Pair<Node, List<Node>>, FilesystemException>() {
            @Override
            public void onStart() {
                rlProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Pair<Node, List<Node>> result) {
                // A null child list returns to the root list. Otherwise the parent node becomes
                // the current folder, wrapped in a fresh Item.
                if (result.second != null) {
                    Item item = new Item(result.first.getName().name, result.first);
                    setFolder(item, result.second);
                } else {
                    setRootFolder();
                }
                rlProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(FilesystemException error) {
                rlProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // position indexes the shared items list that the adapter displays.
            Item item = items.get(position);
            // Picking a file ends the dialog with that node.
            if (item.node.isFile()) {
                callback.onSuccess(item.node);
                alertDialog.cancel();
            } else {
                // Only root entries carry a service, so the connection check applies to them;
                // folders inside a storage open regardless.
                if (item.service != null && !item.service.isConnected()) {
                    return;
                }
                asyncFolderStreaming(item);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.file_system_dialog_iv_back:
                    // On the root list currentItem is null, so back does nothing.
                    asyncParentFolderStreaming(currentItem);
                    break;
                case R.id.file_system_dialog_iv_new_folder:
                    createFolderDialog();
                    break;
            }
        }
    };

    private void createFolderDialog() {
        // no folder can be created at the data sources level
        if (currentItem == null) {
            return;
        }
        FileNameDialog.show(context.getString(R.string.new_folder_name_entering_request),
                context, new FileNameDialog.Callback() {
                    @Override
                    public void onOk(String folderName) {
                        // currentItem is read when Ok is pressed. On success the callback reloads
                        // it so the new folder appears.
                        AsyncNode.createFolderAsync(currentItem.node, folderName,
                                new ShowingFolderBlockingInterfaceAsyncCallback<>(R.string.folder_creation_error));
                    }
                });
    }

    /**
     * Drops a local File whose path string equals the data jobs folder path. Of the remaining
     * nodes, folders always stay and files stay only if the MIME filter accepts their name.
     */
    private boolean isHasIncludeNode(Node node) {
        String dataJobsPath = Application.current().getDataJobsFolderPath().toString();
        return (!(node instanceof File) || !dataJobsPath.equals(node.getLocator().getPath().toString()))
                && (node.isFolder() || mimeTypesFilesFilter.isFileShouldBeShown(node.getName()));
    }

    /**
     * Sets a minimum size of 90% of the display on each axis; for example, a 1080x1920 display
     * gives 972 by 1728.
     */
    protected View setSizeDialog(Context context, View view) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        view.setMinimumHeight((int) (size.y * 0.9f));
        view.setMinimumWidth((int) (width * 0.9f));
        return view;
    }

    public interface Callback {
        void onSuccess(Node node);
    }

    /**
     * List entry holding a display name and a node. Root entries also hold icons for the connected
     * and disconnected states and their service; folder entries have zero icons and a null
     * service.
     */
    public static class Item {
        public String name;
        public int connectedIcon;
        public int disconnectedIcon;
        public Node node;
        public Service service;

        Item(String name,
             int connectedIcon, int disconnectedIcon,
             Node node, Service service) {
            this.name = name;
            this.connectedIcon = connectedIcon;
            this.disconnectedIcon = disconnectedIcon;
            this.node = node;
            this.service = service;
        }

        Item(String name, Node node) {
            this(name, 0, 0, node, null);
        }
    }

    /**
     * Uses the progress overlay as the interaction blocker, so it stays visible while the folder
     * is being created. The error string id is passed on to the base class.
     */
    private class ShowingFolderBlockingInterfaceAsyncCallback<Result> extends BlockingInterfaceAsyncCallback<Result> {
        ShowingFolderBlockingInterfaceAsyncCallback(int errorStringId) {
            super(errorStringId, new UserInteractionBlocker() {
                @Override
                public void blockInteraction() {
                    rlProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void unblockInteraction() {
                    rlProgressBar.setVisibility(View.GONE);
                }

                @Override
                public boolean isBlockInteraction() {
                    return rlProgressBar.getVisibility() == View.VISIBLE;
                }
            });
        }

        @Override
        public void onSuccess(Result result) {
            // Refreshes whatever folder is current when creation finishes.
            asyncFolderStreaming(currentItem);
        }
    }
}
