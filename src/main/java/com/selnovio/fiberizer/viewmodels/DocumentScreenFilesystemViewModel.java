/*
 * Drives a file browser that opens files: a tap on a node, or emulateNodeClick given a locator,
 * reads the file's bytes asynchronously and broadcasts FileReaded with one or more
 * DocumentDataOpener objects. A Job node that is not a SOR report opens together with its
 * siblings, report files left out, and the broadcast carries the tapped node's position. Any other
 * node is read alone. Separately, broadcast listeners track the URL and dirty state of the
 * accepted file. The view model copies that state onto the node view models' Dirty, ActiveDocument
 * and SelectedText flags, and applies it again each time the base class builds a new list of node
 * view models.
 */
package com.selnovio.fiberizer.viewmodels;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.DocumentDataOpener;
import com.selnovio.fiberizer.document.ReportDocument;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Provider;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.async.AsyncNode;
import com.selnovio.filesystem.async.AsyncProvider;
import com.selnovio.filesystem.async.BaseAsyncCallback;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.filesystem.veex.Job;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DocumentScreenFilesystemViewModel extends FilesystemViewModel {
    //region Members

    private boolean currentlyAcceptedFileIsDirty;

    /**
     * A locator string in toStringWithIds form, compared with node locators. Null until a
     * FileAccepted or VeexFileChecked broadcast arrives.
     */
    private String currentlyAcceptedFileUrl;

    private Subscriptions subscriptions = new Subscriptions();


    //endregion

    //region Constructor

    public DocumentScreenFilesystemViewModel(List<ServiceEntry> services,
                                             FilesFilter filesFilter,
                                             NamesGenerator namesGenerator,
                                             FilesystemNodeNameAsker newFolderNameAsker,
                                             FilesystemNodeNameAsker newNodeNameAsker,
                                             UserPermissionsAsker permissionsAsker,
                                             UserInteractionBlocker interactionBlocker,
                                             Context context) {
        super(services, filesFilter, namesGenerator, newFolderNameAsker,
                newNodeNameAsker, permissionsAsker, interactionBlocker,
                R.layout.filesystem_navigating_item, context);

        // Turns off the inherited read-only mode for this browser.
        this.ReadOnlyMode.set(false);
        subscribeToBroadcastCommands();
    }

    //endregion

    //region Methods

    public void emulateNodeClick(final Locator locator) {
        // Both lookup failures throw IllegalStateException at once, before any async work starts.
        Service service = findServiceForScheme(locator.getScheme());
        if (service == null) {
            throw new IllegalStateException("Can't find service for locator");
        }
        Provider provider = service.getProvider();

        if (provider == null) {
            throw new IllegalStateException("Provider can't be null");
        }
        AsyncProvider.NodeRequest nodeRequest = new AsyncProvider.NodeRequest(provider, locator);
        // Only onSuccess is overridden, so a found node goes through the same streaming path as a
        // tapped one.
        AsyncProvider.nodeForPathAsync(nodeRequest, new BaseAsyncCallback<Node, FilesystemException>() {
            @Override
            public void onSuccess(Node node) {
                FilesystemNodeViewModel nodeViewModel = buildNodeViewModelsChainFromNode(node);
                startAsyncContentStreaming(nodeViewModel);
            }
        });
    }

    private void startAsyncContentStreaming(FilesystemNodeViewModel nodeViewModel) {
        Node node = nodeViewModel.getNode();

        // Job nodes take the grouped path. All other node types are read as a single file.
        if (node instanceof Job) {
            getVeexContentsFiles(nodeViewModel);
        } else {
            getContentsFile(nodeViewModel);
        }
    }

    private void getVeexContentsFiles(FilesystemNodeViewModel currentNodeViewModel) {
        Node currentNode = currentNodeViewModel.getNode();

        // A Job that is a SOR report is still read alone. Every other Job is loaded together with
        // its siblings.
        if(!currentNode.getName().mimeType.equals(MimeTypes.SOR_REPORT_FILE)) {
            getVeexMultiContentsFile(currentNodeViewModel);
        } else {
            getContentsFile(currentNodeViewModel);
        }
    }

    private boolean currentDocumentIsPdf(){
        Document doc = Application.current().getDocumentsList().getCurrentDocument();
        // instanceof is already false for null, so this is true only for a ReportDocument.
        return doc  != null && doc instanceof ReportDocument;
    }

    /**
     * Collects the node's siblings, itself included, leaving out REPORT_FILE entries. On a
     * filesystem error an opening error message is shown and null is returned.
     */
    private List<Node> getListNodeForVeex (FilesystemNodeViewModel currentNodeViewModel){
        // The sibling order from getChildren is kept in the returned list.
        List<Node> veexFileNodes = new ArrayList<Node>();
        Node ownerNode = currentNodeViewModel.getNode();

        try {
            List<Node> nodes = ownerNode.getParent().getChildren();

            for (Node node : nodes) {
                if (!node.getName().mimeType.equals(MimeTypes.REPORT_FILE)) {
                    veexFileNodes.add(node);
                }
            }
        } catch (FilesystemException e) {
            e.printStackTrace();
            BroadcastCommands.ShowMessage.send(this, R.string.opening_file_error, BroadcastCommands.ShowMessage.Duration.Short);
            return null;
        }

        return veexFileNodes;
    }

    /**
     * True if any node's full locator string equals the accepted URL. A null URL returns false
     * without scanning the list.
     */
    private boolean checkedCurrent(List<Node> veexFileNodes) {
        if (currentlyAcceptedFileUrl == null) {
            return false;
        }
        for (Node node : veexFileNodes) {
            Locator locator = node.getLocator();
            String urlNode = locator.toStringWithIds();
            // current checked file equals node tested
            if (currentlyAcceptedFileUrl.equals(urlNode)) {
                return true;
            }
        }
        return false;
    }

    private void getVeexMultiContentsFile(FilesystemNodeViewModel currentNodeViewModel) {
        final Node ownerNode = currentNodeViewModel.getNode();
        // Uses the path form of the locator, which onSuccess compares against the path form of
        // each returned node.
        final String urlSelectedDocument = ownerNode.getLocator().getPath().toStringWithIds();


        List<Node> veexFileNodes = getListNodeForVeex(currentNodeViewModel);
        if (veexFileNodes == null) {
            return;
        }
        Boolean check = checkedCurrent(veexFileNodes);
        Boolean isPdf = currentDocumentIsPdf();

        // If the accepted file is already in this group and the current document is not a report,
        // VeexFileSwitch is sent with the tapped node's full locator string and nothing is
        // re-read. Otherwise the whole group is streamed.
        if (check && !isPdf) {
            BroadcastCommands.VeexFileSwitch.send(this, currentNodeViewModel.getNode().getLocator().toStringWithIds());
        } else {
            registerNewAsyncTask(
                    AsyncNode.getMultipleContentsAsync(veexFileNodes, new BaseAsyncCallback<List<Pair<Node, byte[]>>, Pair<FilesystemException, IOException>>() {
                        @Override
                        public void onStart() {
                            // While the group loads, every listed node shows streaming, and onEnd
                            // clears them all.
                            visibleStreamingInProgressForAllNodes(true);
                        }

                        @Override
                        public void onSuccess(List<Pair<Node, byte[]>> result) {

                            ArrayList<DocumentDataOpener> dataOpeners = new ArrayList<>();
                            // Stays 0 if no returned path matches the tapped one. For example,
                            // with three results where the second matches, FileReaded is sent with
                            // index 1.
                            int index = 0;
                            for (int i = 0; i < result.size(); i++) {
                                Pair<Node, byte[]> entry = result.get(i);
                                Node node = entry.first;
                                MimeType mimeType = node.getName().mimeType;

                                String url = node.getLocator().getPath().toStringWithIds();
                                boolean isEqals = url.equals(urlSelectedDocument);
                                if (isEqals) {
                                    // find selected element
                                    index = i;
                                }

                                // The opener carries the full locator string, while matching above
                                // used the path form.
                                dataOpeners.add(new DocumentDataOpener(node.getLocator().toStringWithIds(), mimeType.type, mimeType.subtype, entry.second));
                            }
                            BroadcastCommands.FileReaded.send(this, dataOpeners, index);
                        }

                        @Override
                        public void onError(Pair<FilesystemException, IOException> exceptionPair) {
                            BroadcastCommands.ShowMessage.send(this, R.string.opening_file_error, BroadcastCommands.ShowMessage.Duration.Short);
                        }

                        @Override
                        public void onCanceled() {

                        }

                        @Override
                        public void onEnd() {
                            visibleStreamingInProgressForAllNodes(false);
                        }
                    }));
        }
    }

    private void getContentsFile(final FilesystemNodeViewModel nodeViewModel) {
        final Node node = nodeViewModel.getNode();

        registerNewAsyncTask(
                AsyncNode.getContentsAsync(node, new BaseAsyncCallback<byte[], Pair<FilesystemException, IOException>>() {
                    @Override
                    public void onStart() {
                        // Clears the indicator on all nodes first, so only the tapped node shows
                        // streaming during a single-file read.
                        visibleStreamingInProgressForAllNodes(false);

                        nodeViewModel.setStreamingInProgress(true);
                    }

                    @Override
                    public void onSuccess(byte[] result) {
                        MimeType mimeType = node.getName().mimeType;

                        // Sends a single opener, with no index, unlike the grouped path.
                        BroadcastCommands.FileReaded.send(this,
                                new DocumentDataOpener(node.getLocator().toStringWithIds(), mimeType.type, mimeType.subtype, result));
                    }

                    @Override
                    public void onError(Pair<FilesystemException, IOException> exceptionPair) {

                        BroadcastCommands.ShowMessage.send(this, R.string.opening_file_error, BroadcastCommands.ShowMessage.Duration.Short);
                    }

                    @Override
                    public void onEnd() {
                        nodeViewModel.setStreamingInProgress(false);
                    }
                }));
    }

    /**
     * Every tap from the base class goes through the same dispatch as emulateNodeClick.
     */
    @Override
    protected void handleNodeClick(FilesystemNodeViewModel nodeViewModel) {
        startAsyncContentStreaming(nodeViewModel);
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.FileAccepted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle extras) {
                // Flags are cleared on the current list before the new URL is stored, so the
                // previously accepted node loses its marks and the new file starts clean.
                resetCurrentlyAcceptedFileFlags(Nodes);
                currentlyAcceptedFileIsDirty = false;
                currentlyAcceptedFileUrl = extras.getString("Url");
                markCurrentlyAcceptedFileIfRequired(Nodes);
            }
        }));

        subscriptions.add(BroadcastCommands.FileModified.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle extras) {
                // Broadcasts for other files are ignored. While no file is accepted, equals
                // against null is false and the broadcast returns here.
                if (!extras.getString("Url").equals(currentlyAcceptedFileUrl)) {
                    return;
                }

                currentlyAcceptedFileIsDirty = true;
                markCurrentlyAcceptedFileIfRequired(Nodes);
            }
        }));

        subscriptions.add(BroadcastCommands.FileCommitedOrReverted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle extras) {
                if (!extras.getString("Url").equals(currentlyAcceptedFileUrl)) {
                    return;
                }

                currentlyAcceptedFileIsDirty = false;
                markCurrentlyAcceptedFileIfRequired(Nodes);
            }
        }));

        subscriptions.add(BroadcastCommands.FileCommitedOrReverted.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle extras) {
                if (!extras.getString("Url").equals(currentlyAcceptedFileUrl)) {
                    return;
                }

                currentlyAcceptedFileIsDirty = false;
                markCurrentlyAcceptedFileIfRequired(Nodes);
            }
        }));

        subscriptions.add(BroadcastCommands.VeexFileChecked.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String event, Object data, Bundle extras) {
                // Takes the new URL but keeps the dirty flag as it was. Only ActiveDocument and
                // SelectedText are set on the matching node.
                currentlyAcceptedFileUrl = extras.getString("Url");
                resetCurrentlyAcceptedFileFlags(Nodes);
                veexCheckedFileIfRequired(currentlyAcceptedFileUrl, Nodes);
            }
        }));
    }

    /**
     * Mark the corresponding node as current active document.
     */
    private void markCurrentlyAcceptedFileIfRequired(List<FilesystemNodeViewModel> nodes) {
        // If no node matches the URL, for example because it is null or not in this listing,
        // nothing changes.
        Pair<FilesystemNodeViewModel, Integer> nodeEntry = findNodeViewModelForFile(currentlyAcceptedFileUrl, nodes);
        if (nodeEntry != null) {
            AndroidBindingUtils.setIfDiffers(nodeEntry.first.Dirty, currentlyAcceptedFileIsDirty);
            AndroidBindingUtils.setIfDiffers(nodeEntry.first.ActiveDocument, true);

            setSelectedTextForCurrentFile(nodes, nodeEntry.first);
        }
    }

    /**
     * Mark the corresponding node as active and selected.
     */
    private void veexCheckedFileIfRequired(String url, List<FilesystemNodeViewModel> nodes) {
        Pair<FilesystemNodeViewModel, Integer> nodeEntry = findNodeViewModelForFile(url, nodes);
        if (nodeEntry != null) {
            AndroidBindingUtils.setIfDiffers(nodeEntry.first.ActiveDocument, true);

            setSelectedTextForCurrentFile(nodes, nodeEntry.first);
        }
    }

    /**
     * Reset the dirty and active document flags of all nodes.
     */
    private void resetCurrentlyAcceptedFileFlags(List<FilesystemNodeViewModel> nodes) {
        // SelectedText is left as it is here. setSelectedTextForCurrentFile handles it when a node
        // matches.
        for (FilesystemNodeViewModel node : nodes) {
            AndroidBindingUtils.setIfDiffers(node.Dirty, false);
            AndroidBindingUtils.setIfDiffers(node.ActiveDocument, false);
        }
    }

    /**
     * Reset selected text for all previously selected files and set selected text for current file.
     */
    private void setSelectedTextForCurrentFile(List<FilesystemNodeViewModel> nodes, FilesystemNodeViewModel currentFileNodeViewModel) {
        resetSelectedText(nodes);
        AndroidBindingUtils.setIfDiffers(currentFileNodeViewModel.SelectedText, true);
    }

    /**
     * Reset selected text for all nodes
     */
    private void resetSelectedText(List<FilesystemNodeViewModel> nodes) {
        for (FilesystemNodeViewModel node : nodes) {
            AndroidBindingUtils.setIfDiffers(node.SelectedText, false);
        }
    }

    /**
     * Skips view models without a Node and compares each full locator string. The first match is
     * returned with its position, and null is returned when nothing matches.
     */
    private Pair<FilesystemNodeViewModel, Integer> findNodeViewModelForFile(String fileUrl, List<FilesystemNodeViewModel> nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            FilesystemNodeViewModel node = nodes.get(i);

            Node currentNode = node.getNode();
            if (currentNode == null) {
                continue;
            }

            String url = currentNode.getLocator().toStringWithIds();
            if (url.equals(fileUrl)) {
                return Pair.create(node, i);
            }
        }
        return null;
    }

    /**
     * Applies the accepted-file marks to each freshly built list, so they come back after the
     * listing is rebuilt.
     */
    @Override
    protected void postProcessNewNodesViewModels(List<FilesystemNodeViewModel> nodeViewModels) {
        markCurrentlyAcceptedFileIfRequired(nodeViewModels);
    }

    //endregion
}
