/*
 * Runs blocking Provider lookups on an AsyncTask and reports the outcome to an AsyncCallback as a
 * result-or-error pair. The caller receives an AsyncCanceler for the started task. getRootAsync
 * fetches a provider's root. nodeForPathAsync and nodesForPathsAsync resolve Locators through the
 * Provider packed with each one in a NodeRequest. The batch version validates its input on the
 * calling thread before any background work starts.
 */
package com.selnovio.filesystem.async;

import android.util.Pair;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Provider;
import com.selnovio.filesystem.async.impl.AsyncTask;
import com.selnovio.filesystem.locator.Locator;

import java.util.ArrayList;
import java.util.List;

public final class AsyncProvider {
    public static AsyncCanceler getRootAsync(final Provider provider, AsyncCallback<Node, FilesystemException> handler) {
        AsyncTask<Node, FilesystemException> task = new AsyncTask<Node, FilesystemException>(handler) {
            @Override
            protected Pair<Node, FilesystemException> doWork() {
                try {
                    Node root = provider.getRoot();
                    return Pair.create(root, null);
                }
                catch (FilesystemException ex) {
                    return Pair.create(null, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    /**
     * Does not check that the provider's scheme matches the locator's; nodeForLocator receives the
     * pair as given.
     */
    public static AsyncCanceler nodeForPathAsync(final NodeRequest nodeRequest, AsyncCallback<Node, FilesystemException> handler) {
        AsyncTask<Node, FilesystemException> task = new AsyncTask<Node, FilesystemException>(handler) {
            @Override
            protected Pair<Node, FilesystemException> doWork() {
                try {
                    Node n = nodeRequest.provider.nodeForLocator(nodeRequest.locator);
                    return Pair.create(n, null);
                }
                catch (FilesystemException ex) {
                    return Pair.create(null, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    public static AsyncCanceler nodesForPathsAsync(final List<NodeRequest> nodeRequests, AsyncCallback<List<Node>, FilesystemException> handler) {
        // Runs synchronously before the task is created, so a request whose provider scheme
        // differs from its locator scheme throws IllegalArgumentException to the caller and no
        // task starts.
        for (NodeRequest r : nodeRequests) {
            if(!r.provider.getScheme().equals(r.locator.getScheme())) {
                throw new IllegalArgumentException("wrong NodeRequest");
            }
        }

        AsyncTask<List<Node>, FilesystemException> task = new AsyncTask<List<Node>, FilesystemException>(handler) {
            @Override
            protected Pair<List<Node>, FilesystemException> doWork() {
                // Nodes are collected in the same order as nodeRequests, so index i of the result
                // answers request i.
                List<Node> nodes = new ArrayList<>(nodeRequests.size());
                for (NodeRequest r : nodeRequests) {
                    try {
                        Node n = r.provider.nodeForLocator(r.locator);
                        nodes.add(n);
                    }
                    catch (FilesystemException ex) {
                        // The first lookup failure discards the nodes resolved so far and returns
                        // only the exception.
                        return Pair.create(null, ex);
                    }
                }

                return Pair.create(nodes, null);
            }
        };

        return new AsyncCanceler(task.execute());
    }

    /**
     * Holds one lookup as a provider together with the locator it should resolve.
     */
    public static final class NodeRequest {
        public final Provider provider;
        public final Locator locator;

        public NodeRequest(Provider provider, Locator locator) {
            this.provider = provider;
            this.locator = locator;
        }
    }
}
