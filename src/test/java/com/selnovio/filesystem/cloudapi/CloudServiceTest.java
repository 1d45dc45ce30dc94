package com.selnovio.filesystem.cloudapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.SharedPreferencesLoginPasswordStore;
import com.selnovio.fiberizer.TypesMappersFactory;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.fiberizer.UserInteractionBlockerWrapper;
import com.selnovio.fiberizer.activities.ServicesAwareActivity;
import com.selnovio.fiberizer.activities.UniqueNamesGenerator;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.ServicesContainer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

/** The cloud data source against the cloud stand-in, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {
    private static ServicesContainer services;

    /** The smallest activity that routes log-in commands to the services, as the app's activities do. */
    public static class CloudActivity extends ServicesAwareActivity {
        @Override
        protected ServicesContainer getServicesContainer() {
            return services;
        }

        @Override
        protected UserInteractionBlocker getUserInteractionBlocker() {
            return new UserInteractionBlockerWrapper();
        }
    }

    private CloudServer server;
    private CloudService service;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(0, "alice", "secret", "Main", "Field");
        server.start();
        // As Settings -> Data sources -> Change server does.
        CloudSettings.RELEASE_SERVER = server.getBaseUrl();
        CloudSettings.instance.setCurrentProject(0);
        Context context = RuntimeEnvironment.getApplication();
        service = new CloudService(new SharedPreferencesLoginPasswordStore(context.getSharedPreferences("cloud", 0)),
                TypesMappersFactory.makeCloudEntityTypeToMimeTypesMapper());
        services = new ServicesContainer();
        services.registerService(CloudService.CLOUD_SCHEME, service);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        server.stop();
    }

    private Node logInAndGetRoot() throws FilesystemException {
        service.asyncLogIn(Pair.create("alice", "secret"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isConnected());
        return service.getProvider().getRoot();
    }

    private static List<String> names(Node folder) throws FilesystemException {
        List<String> result = new ArrayList<>();
        for (Node node : folder.getChildren())
            result.add(node.getName().name + (node.isFolder() ? "/" : " " + node.getName().mimeType));
        return result;
    }

    private interface Call {
        void run() throws FilesystemException;
    }

    private static void assertRefused(String expectedMessage, Call call) {
        try {
            call.run();
            fail("the cloud accepted it");
        } catch (FilesystemException e) {
            assertEquals(expectedMessage, e.getMessage());
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithTheAppsMessageAndTheRightOneListsTheProjects() {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();

        BroadcastCommands.LogInToService.send(this, CloudService.CLOUD_SCHEME, "alice", "wrong");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isConnected());

        BroadcastCommands.LogInToService.send(this, CloudService.CLOUD_SCHEME, "alice", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isConnected());
        assertEquals(2, CloudSettings.instance.projects.size());
        assertEquals("Main", CloudSettings.instance.projects.get(0).name);
        assertTrue(CloudSettings.instance.projects.get(0).isDefault);
        assertEquals("Field", CloudSettings.instance.projects.get(1).name);
    }

    @Test
    public void folderIsMadeRenamedAndDeleted() throws Exception {
        Node root = logInAndGetRoot();
        Node folder = root.createFolder("Route A");
        folder.createFolder("Splices");
        assertEquals(List.of("Route A/"), names(root));

        folder.rename(Name.makeWithUndefinedMimeType("Route B"));
        Provider provider = service.getProvider();
        assertEquals("Route B", provider.getNodeById(folder.getId()).getName().name);
        assertEquals(List.of("Splices/"), names(provider.getNodeById(folder.getId())));

        folder.delete();
        assertNull(provider.getNodeById(folder.getId()));
        assertEquals(List.of(), names(root));
    }

    @Test
    public void uploadedFileReadsBackEqual() throws Exception {
        Node folder = logInAndGetRoot().createFolder("Traces");
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        Node file = folder.createNewFile(new Name("span 1", MimeTypes.SOR_REPORT_FILE), new UniqueNamesGenerator(),
                new ByteArrayInputStream(data));

        assertEquals(List.of("span 1 " + MimeTypes.SOR_REPORT_FILE), names(folder));
        Node found = service.getProvider().getNodeById(file.getId());
        assertArrayEquals(data, IOUtils.toByteArray(found.getContentsStream()));
    }

    @Test
    public void existingNameIsOverwrittenNotUploadedTwiceAndTakenFolderNameIsRefused() throws Exception {
        Node root = logInAndGetRoot();
        Node file = root.createNewFile(new Name("a", MimeTypes.SOR_FILE), new UniqueNamesGenerator(),
                new ByteArrayInputStream(new byte[]{1, 2, 3}));

        assertRefused("A file named \"a.sor\" already exists here.", () -> root.createNewFile(
                new Name("a", MimeTypes.SOR_FILE), new UniqueNamesGenerator(), new ByteArrayInputStream(new byte[]{4})));
        file.overwriteContents(new ByteArrayInputStream(new byte[]{5, 6}));
        assertArrayEquals(new byte[]{5, 6}, IOUtils.toByteArray(file.getContentsStream()));
        assertEquals(List.of("a " + MimeTypes.SOR_FILE), names(root));

        root.createFolder("Docs");
        assertRefused("A collection named \"Docs\" already exists here.", () -> root.createFolder("Docs"));
        assertEquals(List.of("Docs/", "a " + MimeTypes.SOR_FILE), names(root));
    }
}
