/*
 * Launch activity that stores the device layout type once, tries to load the file an incoming VIEW
 * intent points at, then starts MainActivity and finishes. It reads the file bytes from a file or
 * content URI and turns the path into a Locator whose extension picks the MimeType. The result
 * either goes by broadcast to a running MainActivity or is placed in the shared DocumentsList
 * before MainActivity starts. Any failure still starts MainActivity, only without the
 * open_new_document extra.
 */
package com.selnovio.fiberizer.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.DocumentsList;
import com.selnovio.fiberizer.MimeTypes;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.TypesMappersFactory;
import com.selnovio.fiberizer.activities.tablet.MainActivity;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.document.DocumentDataOpener;
import com.selnovio.filesystem.FilesystemUtils;
import com.selnovio.filesystem.MimeType;
import com.selnovio.filesystem.Provider;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.utils.common.FileUtils;
import com.selnovio.utils.common.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class EntryActivity extends Activity
{
    /**
     * This is the same table the local filesystem service uses, so an extension is accepted here
     * only if that service maps it.
     */
    private TypesMapper extensionsToMimeTypeMapper = TypesMappersFactory.makeExtensionToMimeTypesMapper();

    private int getLayoutTypeFromPrefernces()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("LayoutTypeSettings", MODE_PRIVATE);

        // -1 is the "never stored" value that setLayoutType checks for.
        return sharedPreferences.getInt("LayoutTypePreference", -1);
    }

    private void saveLayoutToPreferences(int layoutType)
    {
        SharedPreferences.Editor editor = getSharedPreferences("LayoutTypeSettings", MODE_PRIVATE).edit();

        editor.putInt("LayoutTypePreference", layoutType);

        editor.commit();
    }

    private void setLayoutType()
    {
        int layoutTypeFromPreferences = getLayoutTypeFromPrefernces();

        // The device type is written only when nothing is stored yet; an existing value is never
        // overwritten here.
        if (layoutTypeFromPreferences == -1)
        {
            saveLayoutToPreferences(Application.current().getTypeDevice());
        }
    }

    private void startMainActivity(boolean openNewDocument)
    {
        Intent intent = new Intent(this, MainActivity.class);
        if(openNewDocument)
        {
            // The extra is added only when true, so without a loaded document MainActivity finds
            // it absent rather than false.
            intent.putExtra("open_new_document", openNewDocument);
        }
        startActivity(intent);
        // finish removes this activity, so going back from MainActivity does not return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setLayoutType();

        // The document is set up before MainActivity starts, because the returned boolean decides
        // the open_new_document extra.
        startMainActivity(setCurrentDocumentFromIntent());
    }

    /**
     * Rewrites the url to the scheme of the preferred local provider
     * when its path is reachable there; otherwise returns it unchanged.
     */
    private String fixForeignUrl(String foreignUrl)
    {
        Provider provider = Application.current().getServicesContainer().getServiceForRole(ServicesContainer.ServiceRole.PreferredLocalService).getProvider();

        if (provider != null)
        {
            try
            {
                URI uri = new URI(foreignUrl);
                if (FilesystemUtils.isPathReachable(provider, uri.getPath()))
                {
                    // Rebuilds the url from the provider's scheme and the decoded path. Example:
                    // with the provider scheme S and reachable path /sdcard/a.sor, the result is
                    // S:/sdcard/a.sor.
                    return new URI(provider.getScheme(), null, uri.getPath(), null).toString();
                }
            }
            catch (URISyntaxException e)
            {
                // keep the original url
            }
        }

        return foreignUrl;
    }

    private String encodeUrl(String scheme, String decodedPath)
    {
        try
        {
            // Example: scheme file with path /sdcard/a b.sor gives file:/sdcard/a%20b.sor, and
            // toASCIIString also percent-encodes non-ASCII characters. A relative path with a
            // scheme fails URI parsing and surfaces as IllegalArgumentException.
            return new URI(scheme, null, decodedPath, null).toASCIIString();
        }
        catch (URISyntaxException e)
        {
            throw new IllegalArgumentException("wrong decodedPath");
        }
    }

    /**
     * Returns true only when the document was handed on, either by broadcast or through
     * DocumentsList; every other outcome, including any thrown exception, returns false.
     */
    private boolean setCurrentDocumentFromIntent()
    {
        try
        {
            Intent intent = getIntent();
            if (intent == null)
            {
                // The catch below also handles this exception, so a missing intent ends as false.
                throw new IllegalStateException("trying to createInputStreamForIntentData, but there is no intent");
            }
            if(intent.getData() == null) {
                return false;
            }
            // Null means the intent was not a VIEW of a file or content URI, or the file lies
            // inside the app's own data directory.
            byte[] fileData = readFileFromIntent(intent);
            if(fileData == null)
            {
                return false;
            }

            DocumentsList documentsList = Application.current().getDocumentsList();

            Locator locator;
            MimeType mimeType;
            if ("content".equalsIgnoreCase(intent.getData().getScheme())) {
                // Content data is also saved into external storage, which gives the document a
                // real path under the local filesystem scheme.
                final File file = FileUtils.saveFileIntoExternalStorageByUri(this, intent.getData());
                locator = Locator.makeFromPath("com-selnovio-filesystem-local", file.getAbsolutePath());
                // The saved file's extension decides the type; an unmapped one shows a toast and
                // nothing opens.
                mimeType = extensionsToMimeTypeMapper.toMimeType(locator.getExtension());
                if(mimeType == null) {
                    Toast.makeText(EntryActivity.this, R.string.file_not_supported, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                // The path is re-encoded with its scheme, then rewritten to the local provider's
                // scheme when that provider can reach it.
                String url = fixForeignUrl(encodeUrl(intent.getData().getScheme(), intent.getData().getPath()));
                locator = Locator.makeFromUrl(url);
                mimeType = extensionsToMimeTypeMapper.toMimeType(locator.getExtension());
                if(mimeType == null) {
                    Toast.makeText(EntryActivity.this, R.string.file_not_supported, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            // While MainActivity.isExist is set, the data goes by broadcast to the running
            // instance instead of the shared DocumentsList. The locator is sent in its form with
            // ids, and the MIME type is split into type and subtype.
            if(MainActivity.isExist) {
                BroadcastCommands.FileReaded.send(this, new DocumentDataOpener(locator.toStringWithIds(),
                        mimeType.type,
                        mimeType.subtype,
                        fileData));
            } else
            {
                Document document = documentsList.makeDocument(fileData,
                        locator,
                        mimeType);

                // A SOR file is wrapped as a one-element measurement list with reference channel
                // 0, so it opens as a measurement result rather than a plain document.
                if(mimeType.equals(MimeTypes.SOR_FILE))
                {
                    List<Document> list = new ArrayList<>();
                    list.add(document);
                    documentsList.setMeasResultsDocument(list, 0);
                }else
                {
                    documentsList.setCurrentDocument(document);
                }
            }

            return true;
        }
        catch (Exception e)
        {
            // Failures from reading, saving, locator parsing or deserializing all end here: the
            // stack trace is printed and false is returned.
            e.printStackTrace();
        }
        return false;
    }

    private byte[] readFileFromIntent(Intent intent) throws IOException
    {
        InputStream inputStream = createInputStreamForIntentData(intent);

        return inputStream == null ? null : StreamUtils.readWholeStreamData(inputStream);
    }

    private boolean isInsideApplicationDataDir(File file)
    {
        try
        {
            // Canonical paths resolve symlinks and ".." segments before the prefix test.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();

            // The separator suffix stops a sibling from matching. Example: with dataDir /data/app,
            // /data/app/x matches but /data/app2/x does not.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        }
        catch (IOException e)
        {
            // If either path cannot be resolved, the file is treated as inside the data directory
            // and is not opened.
            return true;
        }
    }

    private InputStream createInputStreamForIntentData(Intent intent) throws FileNotFoundException
    {
        final Uri uri = intent.getData();

        String action = intent.getAction();

        boolean isViewAction = Intent.ACTION_VIEW.equals(action);

        // Only ACTION_VIEW intents that carry data are read; any other action gives null and no
        // document.
        if (uri == null || !isViewAction)
        {
            return null;
        }

        String scheme = intent.getScheme();

        // A file URI opens the path directly unless it is under the app data directory. A content
        // URI goes through ContentResolver, and any other scheme yields null.
        if (ContentResolver.SCHEME_FILE.equals(scheme))
        {
            File file = new File(uri.getPath());

            if (isInsideApplicationDataDir(file))
            {
                return null;
            }

            return new FileInputStream(file);
        }
        else if (ContentResolver.SCHEME_CONTENT.equals(scheme))
        {
            ContentResolver contentResolver = getContentResolver();

            return contentResolver.openInputStream(uri);
        }

        return null;
    }
}
