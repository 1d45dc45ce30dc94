/*
 * Exercises the local filesystem provider over a temporary folder seeded with a .sor file, a .txt
 * file and an empty "sub" folder: listing and locator lookup, create, rename and delete, unique
 * names on clashes, copying with its refusal into itself, and async callbacks. setUp builds a new
 * Filesystem with the extension-to-MIME mapper for every test, so root and sub are nodes of that
 * tree. The async test routes AsyncTask work into a list it runs itself, and tearDown drops that
 * override so no later test inherits it.
 */
package com.selnovio.filesystem.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.TypesMappersFactory;
import com.selnovio.fiberizer.activities.UniqueNamesGenerator;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.async.AsyncCanceler;
import com.selnovio.filesystem.async.AsyncNode;
import com.selnovio.filesystem.async.BaseAsyncCallback;
import com.selnovio.filesystem.locator.Locator;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesystemTest {
    /**
     * TemporaryFolder gives each test a new empty directory and deletes it afterwards, so files
     * written by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One generator serves every create and copy in a test; on a clash the tests expect " (n)"
     * appended, counting up from 1.
     */
    private final UniqueNamesGenerator generator = new UniqueNamesGenerator();
    private java.io.File rootDir;
    /**
     * The provider, root and sub are set in setUp from the directory on disk and are rebuilt for
     * every test.
     */
    private Provider provider;
    private Node root;
    private Node sub;

    @Before
    public void setUp() throws Exception {
        rootDir = tmp.getRoot();
        // a.sor holds the bytes 1, 2, 3, which copies are later checked against; notes.txt is
        // there so the listing can be shown to skip a type the mapper doesn't list.
        Files.write(new java.io.File(rootDir, "a.sor").toPath(), new byte[]{1, 2, 3});
        Files.write(new java.io.File(rootDir, "notes.txt").toPath(), new byte[]{4});
        new java.io.File(rootDir, "sub").mkdir();
        Filesystem filesystem = new Filesystem(rootDir.getAbsolutePath(), TypesMappersFactory.makeExtensionToMimeTypesMapper());
        provider = filesystem.getProvider();
        root = provider.getRoot();
        // A folder is looked up with an undefined MIME type; getChildren with a name returns the
        // matches, and get(0) takes the first.
        sub = root.getChildren(Name.makeWithUndefinedMimeType("sub")).get(0);
    }

    @After
    public void tearDown() {
        // Passing null removes the executor override from the async test, so queued tasks run
        // normally again.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static Set<String> names(Node folder) throws FilesystemException {
        // Each entry is "name/" for a folder and "name.subtype" for a file, so one set comparison
        // checks the names, which entries are folders, and each file's mapped type.
        Set<String> result = new HashSet<>();
        for (Node node : folder.getChildren()) {
            result.add(node.getName().name + (node.isFolder() ? "/" : "." + node.getName().mimeType.subtype));
        }
        return result;
    }

    private Node file(String name) throws FilesystemException {
        // Takes the first .sor file with this bare name in the root; with no match getChildren
        // gives null, and the test fails there.
        return root.getChildren(new Name(name, MimeTypes.SOR_FILE)).get(0);
    }

    @Test
    public void listsFoldersAndMappedFilesOnly() throws Exception {
        Set<String> expected = new HashSet<>();
        expected.add("sub/");
        expected.add("a." + MimeTypes.SOR_FILE.subtype);
        assertEquals(expected, names(root));
        // A name with no match gives null rather than an empty list.
        assertNull(root.getChildren(new Name("missing", MimeTypes.SOR_FILE)));
        // An absolute path under the root resolves to the node found by walking the tree; nodes
        // are compared by locator, not by identity.
        Node found = provider.nodeForLocator(Locator.makeFromPath(Provider.SCHEME, rootDir + "/sub"));
        assertEquals(sub.getLocator(), found.getLocator());
        assertEquals(root.getLocator(), found.getParent().getLocator());
    }

    @Test
    public void createsRenamesAndDeletes() throws Exception {
        // createFolder returns the new node, and for a name already present it returns null
        // instead of throwing or picking another name.
        assertEquals("new", root.createFolder("new").getName().name);
        assertNull(root.createFolder("new"));

        Node a = file("a");
        // rename changes the node in place and renames the file on disk, keeping the extension its
        // MIME type gives.
        a.rename(new Name("b", MimeTypes.SOR_FILE));
        assertEquals("b", a.getName().name);
        assertTrue(new java.io.File(rootDir, "b.sor").isFile());
        assertFalse(new java.io.File(rootDir, "a.sor").exists());

        // sub gets a file first, so delete is shown to remove a folder that isn't empty.
        sub.createNewFile(new Name("c", MimeTypes.SOR_FILE), generator, new ByteArrayInputStream(new byte[]{9}));
        sub.delete();
        assertFalse(new java.io.File(rootDir, "sub").exists());
    }

    @Test
    public void givesUniqueNamesOnClash() throws Exception {
        // a.sor already exists, so the new file becomes "a (1)" and holds the stream's bytes.
        Node created = root.createNewFile(new Name("a", MimeTypes.SOR_FILE), generator, new ByteArrayInputStream(new byte[]{7}));
        assertEquals("a (1)", created.getName().name);
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(new java.io.File(rootDir, "a (1).sor").toPath()));

        // Copying a file into its own folder is no clash error: it takes the next free name, "a
        // (2)".
        assertEquals(Node.CopyingResult.Success, root.copyHere(file("a"), generator));
        assertTrue(new java.io.File(rootDir, "a (2).sor").isFile());
    }

    @Test
    public void copiesIntoOtherFoldersButNotIntoItself() throws Exception {
        assertEquals(Node.CopyingResult.Success, sub.copyHere(file("a"), generator));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new java.io.File(rootDir, "sub/a.sor").toPath()));

        // Copying sub into the root, where "sub" exists, gives "sub (1)" with its content,
        // including the a.sor copied in just before.
        assertEquals(Node.CopyingResult.Success, root.copyHere(sub, generator));
        assertTrue(new java.io.File(rootDir, "sub (1)/a.sor").isFile());

        Node inner = sub.createFolder("inner");
        // A folder copied into itself or into one of its descendants gives CantBeCopiedHere, and
        // nothing is written.
        assertEquals(Node.CopyingResult.CantBeCopiedHere, sub.copyHere(sub, generator));
        assertEquals(Node.CopyingResult.CantBeCopiedHere, inner.copyHere(sub, generator));
        assertFalse(new java.io.File(rootDir, "sub/inner/sub").exists());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesLocatorOutsideRoot() throws Exception {
        // The root's parent lies outside the filesystem, so nodeForLocator throws instead of
        // returning a node.
        provider.nodeForLocator(Locator.makeFromPath(Provider.SCHEME, rootDir.getParent()));
    }

    /**
     * Records every callback in the order it arrives, so a test can compare the whole sequence.
     */
    private static class Recorder<R, E> extends BaseAsyncCallback<R, E> {
        final List<String> calls = new ArrayList<>();
        @Override public void onStart() { calls.add("start"); }
        @Override public void onSuccess(R result) { calls.add("success " + result); }
        @Override public void onError(E error) { calls.add("error"); }
        @Override public void onCanceled() { calls.add("canceled"); }
        @Override public void onEnd() { calls.add("end"); }
    }

    @Test
    public void reportsAsyncResultsAndCancellationOnTheMainThread() throws IOException {
        final List<Runnable> pending = new ArrayList<>();
        // Tasks are stored instead of run, so cancel can take effect before any background work
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);

        Recorder<Node.CopyingResult, FilesystemException> copy = new Recorder<>();
        // A copy into itself is reported through onSuccess with CantBeCopiedHere, not through
        // onError.
        AsyncNode.copyHereAsync(sub, new Node[]{sub}, generator, copy);
        Recorder<Void, FilesystemException> rename = new Recorder<>();
        AsyncCanceler canceler = AsyncNode.renameAsync(sub, Name.makeWithUndefinedMimeType("other"), rename);
        // Cancelled before its task runs: the rename reports canceled between start and end, and
        // "sub" keeps its name.
        canceler.cancel();
        for (Runnable runnable : pending) {
            runnable.run();
        }
        // The callbacks are posted to the main thread, so they arrive only when its looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("start", "success CantBeCopiedHere", "end"), copy.calls);
        assertEquals(List.of("start", "canceled", "end"), rename.calls);
        assertTrue(new java.io.File(rootDir, "sub").isDirectory());
    }
}
