/*
 * Runs blocking Node operations off the caller's thread. Each method builds an AsyncTask subclass,
 * constructed with the caller's handler, whose doWork performs the blocking call and returns a
 * Pair of result and error instead of throwing. Caught exceptions go into the second slot of the
 * Pair. The task is started with execute(), and the value it returns is wrapped in an
 * AsyncCanceler for the caller. getContents is also public and synchronous, and the content
 * methods pass their task in so a long read can stop once the task is cancelled.
 */
package com.selnovio.filesystem.async;

import android.util.Pair;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.async.impl.AsyncTask;
import com.selnovio.utils.common.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class AsyncNode {
    public static AsyncCanceler getChildrenAsync(final Node node, AsyncCallback<List<Node>, FilesystemException> handler) {
        // FilesystemException from getChildren is returned as the error half of the pair rather
        // than thrown from the worker.
        AsyncTask<List<Node>, FilesystemException> task = new AsyncTask<List<Node>, FilesystemException>(handler) {
            @Override
            protected Pair<List<Node>, FilesystemException> doWork() {
                try {
                    List<Node> children = node.getChildren();
                    return Pair.create(children, null);
                }
                catch (FilesystemException ex) {
                    return Pair.create(null, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    /**
     * Resolves the node's parent through getParentById and lists that parent's children, returning
     * both together so the caller knows which folder the list belongs to.
     */
    public static AsyncCanceler getChildrenFromParentAsync(final Node node, AsyncCallback<Pair<Node, List<Node>>, FilesystemException> handler) {
        AsyncTask<Pair<Node, List<Node>>, FilesystemException> task = new AsyncTask<Pair<Node, List<Node>>, FilesystemException>(handler) {
            @Override
            protected Pair<Pair<Node, List<Node>>, FilesystemException> doWork() {
                try {
                    Node parent = node.getParentById();
                    Pair<Node, List<Node>> children = null;
                    // With no parent, for example at a root, the result is a null pair with a null
                    // error, so the handler sees neither data nor failure.
                    if(parent != null) {
                        children = new Pair<>(parent, parent.getChildren());
                    }
                    return Pair.create(children, null);
                }
                catch (FilesystemException ex) {
                    return Pair.create(null, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    /**
     * Reads the node's whole content stream into memory. A non-null task is polled for
     * cancellation between chunks. On cancellation it returns null rather than partial bytes. The
     * stream is closed in every case, including when an exception propagates.
     */
    public static byte[] getContents(Node node, AsyncTask task) throws IOException, FilesystemException {
        InputStream istream = null;
        try {
            istream = node.getContentsStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int numRead;
            byte[] data = new byte[1024];

            // Reads in 1024-byte chunks and stops when read returns 0 or -1; a 2500-byte stream
            // takes reads of 1024, 1024 and 452 bytes before -1 ends the loop.
            while ((numRead = istream.read(data)) > 0) {
                // Cancellation is checked only after a successful read, so an empty stream returns
                // an empty array even if the task was cancelled.
                if(task != null && task.isCancelled()) {
                    return null;
                }

                buffer.write(data, 0, numRead);
            }

            return buffer.toByteArray();
        }
        finally {
            StreamUtils.closeIfPossible(istream);
        }
    }

    public static AsyncCanceler getContentsAsync(final Node node, AsyncCallback<byte[], Pair<FilesystemException, IOException>> handler) {
        // The error slot is itself a pair, and only the exception that actually occurred is set,
        // so the handler can tell a filesystem failure from an I/O failure.
        AsyncTask<byte[], Pair<FilesystemException, IOException>> task = new AsyncTask<byte[], Pair<FilesystemException, IOException>>(handler) {
            @Override
            protected Pair<byte[], Pair<FilesystemException, IOException>> doWork() {
                try {
                    // Passing this lets getContents stop reading when the task is cancelled, in
                    // which case bytes is null and is reported with no error.
                    byte[] bytes = getContents(node, this);
                    return Pair.create(bytes, null);
                }
                catch (FilesystemException ex) {
                    return Pair.create(null, Pair.create(ex, (IOException)null));
                }
                catch (IOException ex) {
                    return Pair.create(null, Pair.create((FilesystemException)null, ex));
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    /**
     * Loads the content of every node in list order and pairs each node with its bytes.
     */
    public static AsyncCanceler getMultipleContentsAsync(final List<Node> nodes, AsyncCallback<List<Pair<Node, byte[]>>, Pair<FilesystemException, IOException>> handler) {
        AsyncTask<List<Pair<Node, byte[]>>, Pair<FilesystemException, IOException>> task = new AsyncTask<List<Pair<Node, byte[]>>, Pair<FilesystemException, IOException>>(handler) {
            @Override
            protected Pair<List<Pair<Node, byte[]>>, Pair<FilesystemException, IOException>> doWork() {
                try {
                    List<Pair<Node, byte[]>> result = new ArrayList<>(nodes.size());

                    // The first exception abandons the whole list. A read cut short by
                    // cancellation stores null for that node and the loop goes on.
                    for (Node n : nodes) {
                        byte[] data = getContents(n, this);
                        result.add(Pair.create(n, data));
                    }

                    return Pair.create(result, null);
                }
                catch (IOException ex) {
                    return Pair.create(null, new Pair<>((FilesystemException)null, ex));
                }
                catch (FilesystemException ex) {
                    return Pair.create(null, new Pair<>(ex, (IOException)null));
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    public static AsyncCanceler createFolderAsync(final Node node, final String name, AsyncCallback<Void, FilesystemException> handler) {
        AsyncTask<Void, FilesystemException> task = new AsyncTask<Void, FilesystemException>(handler) {
            @Override
            protected Pair<Void, FilesystemException> doWork() {
                try {
                    node.createFolder(name);
                    return Pair.create(null, (FilesystemException)null);
                }
                catch (FilesystemException ex) {
                    return Pair.create((Void)null, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    /**
     * Deletes the nodes in array order. A failure stops the loop and returns the exception, and
     * nodes deleted before it stay deleted.
     */
    public static AsyncCanceler deleteNodesAsync(final Node[] nodesToDelete, AsyncCallback<Void, FilesystemException> handler) {
        AsyncTask<Void, FilesystemException> task = new AsyncTask<Void, FilesystemException>(handler) {
            @Override
            protected Pair<Void, FilesystemException> doWork() {
                try {
                    for (Node n : nodesToDelete) {
                        n.delete();
                    }
                    return Pair.create(null, (FilesystemException)null);
                }
                catch (FilesystemException ex) {
                    return Pair.create((Void)null, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }

    /**
     * Copies each source node into targetNode in order, using namesGenerator for name handling
     * inside copyHere.
     */
    public static AsyncCanceler copyHereAsync(final Node targetNode, final Node[] sourceNodes, final NamesGenerator namesGenerator, AsyncCallback<Node.CopyingResult, FilesystemException> handler) {
        AsyncTask<Node.CopyingResult, FilesystemException> task = new AsyncTask<Node.CopyingResult, FilesystemException>(handler) {
            @Override
            protected Pair<Node.CopyingResult, FilesystemException> doWork() {
                try {
                    for (Node n : sourceNodes) {
                        Node.CopyingResult result = targetNode.copyHere(n, namesGenerator);
                        // The first refusal ends the batch with CantBeCopiedHere, and copies
                        // already made are kept; only when every node copies is Success returned.
                        if(result == Node.CopyingResult.CantBeCopiedHere) {
                            return Pair.create(Node.CopyingResult.CantBeCopiedHere, null);
                        }
                    }

                    return Pair.create(Node.CopyingResult.Success, null);
                }
                catch (FilesystemException ex) {
                    // An exception is reported as CantBeCopiedHere together with the exception, so
                    // a handler checking only the result still sees a failure.
                    return Pair.create(Node.CopyingResult.CantBeCopiedHere, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }


    public static AsyncCanceler renameAsync(final Node node, final Name newName, AsyncCallback<Void, FilesystemException> handler) {
        AsyncTask<Void, FilesystemException> task = new AsyncTask<Void, FilesystemException>(handler) {
            @Override
            protected Pair<Void, FilesystemException> doWork() {
                try {
                    node.rename(newName);
                    return Pair.create(null, (FilesystemException)null);
                }
                catch (FilesystemException ex) {
                    return Pair.create((Void)null, ex);
                }
            }
        };

        return new AsyncCanceler(task.execute());
    }
}
