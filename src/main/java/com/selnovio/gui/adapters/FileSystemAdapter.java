/*
 * Supplies rows of name, icon and progress spinner for a list of file system dialog items. Items
 * without a service get an icon chosen from the node's folder flag or mime type. Items with a
 * service show a connected or disconnected icon, with a spinner while an asynchronous login runs.
 * Each bind of a service row subscribes to the service's state and login notifications, and the
 * adapter's Subscriptions object keeps them. The icon view is tagged with its current item, so an
 * observer ignores events once its row has been rebound to another item.
 */
package com.selnovio.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Service;
import com.selnovio.gui.FileSystemAbstrDialog;
import com.selnovio.utils.observer.Subscriptions;

import java.util.List;

public class FileSystemAdapter extends BaseAdapter {

    /**
     * The list is held as given; its size and order define the rows.
     */
    private List<FileSystemAbstrDialog.Item> items;

    private LayoutInflater lInflater;

    /**
     * Receives the handles from both weak subscribe calls on every bind of a service row.
     */
    private Subscriptions subscriptions;

    public FileSystemAdapter(Context context, List<FileSystemAbstrDialog.Item> items) {
        this.items = items;
        this.lInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.subscriptions = new Subscriptions();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public FileSystemAbstrDialog.Item getItem(int position) {
        return items.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position is the ID, so IDs follow list order rather than item identity.
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with the parent but without attaching applies the parent's layout params;
            // the holder in the tag saves repeated findViewById calls on reuse.
            convertView = lInflater.inflate(R.layout.file_system_adapter, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.file_system_adapter_tv_name);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.file_system_adapter_iv);
            holder.ivProgressBar = (ProgressBar) convertView.findViewById(R.id.file_system_adapter_pb);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row may still show the spinner from the item it held before, so the spinner
        // is hidden and the icon shown before binding.
        holder.ivProgressBar.setVisibility(View.GONE);
        holder.ivIcon.setVisibility(View.VISIBLE);

        FileSystemAbstrDialog.Item item = items.get(position);
        // The item object is the row's identity marker; observers compare it by reference.
        holder.ivIcon.setTag(item);
        holder.tvName.setText(item.name);

        Service service = item.service;
        if (item.service == null) {
            holder.ivIcon.setImageResource(getIconForNode(item.node));
        } else {
            // The icon shows the connection state at bind time; later changes arrive through the
            // observers.
            holder.ivIcon.setImageResource(service.isConnected() ? item.connectedIcon : item.disconnectedIcon);

            // A login already running at bind time started before this bind's subscription, so the
            // spinner is shown directly here.
            if (service.isAsyncLoginInProgress()) {
                holder.ivIcon.setVisibility(View.INVISIBLE);
                holder.ivProgressBar.setVisibility(View.VISIBLE);
            }

            // The subscriptions are kept in the adapter's list, and the observers update the views
            // passed in at bind time only while the row still holds the same item.
            subscribeToServiceStateChanges(service, item, holder.ivIcon);
            subscribeToServicesLogInProcessNotifications(service, item, holder.ivIcon, holder.ivProgressBar);
        }

        return convertView;
    }

    private void subscribeToServiceStateChanges(Service service, final FileSystemAbstrDialog.Item item, final ImageView imageView) {
        subscriptions.add(service.weakSubscribeToStateChanges(new Service.StateChangesObserver() {
            @Override
            public void loggedIn() {
                // Example: a row bound to item A is reused for item B, so the icon's tag is B, and
                // A's observer returns without touching the view.
                if (imageView.getTag() != item) return;
                imageView.setImageResource(item.connectedIcon);
            }

            @Override
            public void loggedOut() {
                if (imageView.getTag() != item) return;
                imageView.setImageResource(item.disconnectedIcon);
            }
        }));
    }

    private void subscribeToServicesLogInProcessNotifications(Service service, final FileSystemAbstrDialog.Item item, final ImageView imageView, final ProgressBar progressBar) {
        subscriptions.add(service.weakSubscribeToLogInProcessNotifications(new Service.LogInProcessObserver() {
            @Override
            public void logInStarted() {
                if (imageView.getTag() != item) return;
                // INVISIBLE, unlike GONE, keeps the icon's space in the layout while the spinner
                // shows.
                imageView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void logInSuccess(Service.LogInProcessObserver.SuccessDetails details) {
                // Success and failure only swap the image; visibility is restored in
                // logInFinished.
                if (imageView.getTag() != item) return;
                imageView.setImageResource(item.connectedIcon);
            }

            @Override
            public void logInFailure(Service.LogInProcessObserver.FailureDetails details) {
                if (imageView.getTag() != item) return;
                imageView.setImageResource(item.disconnectedIcon);
            }

            @Override
            public void logInFinished() {
                if (imageView.getTag() != item) return;
                imageView.setVisibility(View.VISIBLE);
                // The spinner ends INVISIBLE here, while getView resets it to GONE on the next
                // bind.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }));
    }

    /**
     * Folders always get the folder icon. Files are matched by mime type equality, both report
     * types share one icon, and any other type gets the unknown icon. The node must be non-null
     * for items without a service.
     */
    private static int getIconForNode(Node node) {
        if (node.isFolder()) {
            return R.drawable.file_list_folder;
        } else {
            MimeType mimeType = node.getName().mimeType;
            if (mimeType.equals(MimeTypes.SOR_FILE)) {
                return R.drawable.file_list_trace;
            } else if (mimeType.equals(MimeTypes.SOR_REPORT_FILE)) {
                return R.drawable.file_list_report;
            } else if (mimeType.equals(MimeTypes.REPORT_FILE)) {
                return R.drawable.file_list_report;
            } else if (mimeType.equals(MimeTypes.SCOPE_FILE)) {
                return R.drawable.file_list_scope;
            } else if (mimeType.equals(MimeTypes.OPM_FILE)) {
                return R.drawable.file_list_opm;
            } else if (mimeType.equals(MimeTypes.LMAP_FILE)) {
                return R.drawable.file_list_lmap;
            } else {
                return R.drawable.file_list_unknown;
            }
        }
    }

    /**
     * Caches a row's three views in the row's tag so that reused rows skip the lookups.
     */
    static class ViewHolder {

        private TextView tvName;
        private ImageView ivIcon;
        private ProgressBar ivProgressBar;
    }
}
