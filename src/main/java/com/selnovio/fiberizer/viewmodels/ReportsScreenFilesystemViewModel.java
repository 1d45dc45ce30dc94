/*
 * Read-only file browser for the report screen, where clicking a file chooses it for a report or
 * removes it. A click sends an adding or removing request depending on the file's current icon.
 * The report panel answers with ReportItemWasAdded or ReportItemWasRemoved, and only then does
 * this class update its URL list and redraw the plus and minus icons on file nodes.
 */
package com.selnovio.fiberizer.viewmodels;

import android.content.Context;
import android.os.Bundle;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.labs.EventSubscriber;

import java.util.ArrayList;
import java.util.List;

public class ReportsScreenFilesystemViewModel extends FilesystemViewModel {
    /**
     * The minus icon also marks a file as chosen; handleNodeClick reads it back to decide which
     * request to send.
     */
    private static int ADD_ITEM_ICON_ID = R.drawable.dark_plus;
    private static int REMOVE_ITEM_ICON_ID = R.drawable.dark_minus;

    private Subscriptions subscriptions = new Subscriptions();

    /**
     * URLs confirmed by the report panel in with-ids form. An entry is added on each confirmation,
     * and removal drops every equal entry.
     */
    private List<String> reportInputItems = new ArrayList<>();

    public ReportsScreenFilesystemViewModel(List<ServiceEntry> locatorsEntries, FilesFilter filesFilter,
                                            NamesGenerator namesGenerator, FilesystemNodeNameAsker newFolderNameAsker, FilesystemNodeNameAsker newNodeNameAsker,
                                            UserPermissionsAsker userPermissionsAsker, UserInteractionBlocker userInteractionBlocker, Context context) {
        super(locatorsEntries, filesFilter, namesGenerator, newFolderNameAsker, newNodeNameAsker, userPermissionsAsker,
                userInteractionBlocker, R.layout.filesystem_reports_item, context);

        ReadOnlyMode.set(true);

        subscribeToBroadcastCommands();
    }

    private void subscribeToBroadcastCommands() {
        subscriptions.add(BroadcastCommands.ReportItemWasAdded.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // Every confirmation re-marks the whole current Nodes list.
                reportInputItems.add(bundle.getString("Url"));
                markNodesAccordingToReportingStatus(Nodes);
            }
        }));

        subscriptions.add(BroadcastCommands.ReportItemWasRemoved.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                // Matches are collected first and removed afterwards, because removing from
                // reportInputItems inside the for-each loop would throw
                // ConcurrentModificationException.
                List<String> itemsToBeRemoved = new ArrayList<>();
                for (String url : reportInputItems) {
                    if (url.equals(bundle.getString("Url"))) {
                        itemsToBeRemoved.add(url);
                    }
                }
                reportInputItems.removeAll(itemsToBeRemoved);
                markNodesAccordingToReportingStatus(Nodes);
            }
        }));
    }

    @Override
    protected void handleNodeClick(FilesystemNodeViewModel node) {
        final Locator nodeLocator = node.getNode().getLocator();
        // The icon, not reportInputItems, decides the request, so the icon must stay in step with
        // the list.
        final boolean isItemWgichWasChosenForReport = REMOVE_ITEM_ICON_ID == node.OptionalIcon.get();
        if (isItemWgichWasChosenForReport) {
            BroadcastCommands.ReportItemRemovingRequested.send(this, nodeLocator.toStringWithIds());
        } else {
            BroadcastCommands.ReportItemAddingRequested.send(this, nodeLocator.toStringWithIds());
        }
    }

    private boolean doUrlsContainLocator(Locator locator) {
        for (String url : reportInputItems) {
            // Each URL is parsed back into a Locator and compared with equals, not by string text.
            if (locator.equals(Locator.makeFromUrlWithIds(url))) {
                return true;
            }
        }
        return false;
    }

    private void markNodesAccordingToReportingStatus(List<FilesystemNodeViewModel> nodesViewModels) {
        for (FilesystemNodeViewModel nodeViewModel : nodesViewModels) {
            // Nodes without a Node and folders keep whatever icon they had; only files get plus or
            // minus.
            if (nodeViewModel.getNode() != null) {
                if (nodeViewModel.getNode().isFile()) {
                    boolean shouldBeCheckedAsInputItem = doUrlsContainLocator(nodeViewModel.getNode().getLocator());
                    nodeViewModel.OptionalIcon.set(shouldBeCheckedAsInputItem ? REMOVE_ITEM_ICON_ID : ADD_ITEM_ICON_ID);
                }
            }
        }
    }

    @Override
    protected void postProcessNewNodesViewModels(List<FilesystemNodeViewModel> nodesViewModels) {
        markNodesAccordingToReportingStatus(nodesViewModels);
    }
}
