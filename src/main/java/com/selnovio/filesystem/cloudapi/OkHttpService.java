/*
 * Wraps the cloud server's REST endpoints as blocking calls that build an OkHttp request, run it
 * on the calling thread, and turn the reply into entity objects, a byte array, a boolean or a
 * FilesystemException. getInstance creates the service and its static helper together, and
 * userLogin must run before the other calls because it stores the Basic token that addHeaderToken
 * sends. All calls except userLogin and getListProjects also need a current project in
 * CloudSettings, which addHeaderProjectId reads afresh for each request. Except in getFileById, a
 * non-2xx reply goes through setServerException and a transport error through setIOException, so
 * callers only ever see FilesystemException.
 */
package com.selnovio.filesystem.cloudapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.cloudapi.entity.Collection;
import com.selnovio.filesystem.cloudapi.entity.Entity;
import com.selnovio.filesystem.cloudapi.entity.File;
import com.selnovio.filesystem.cloudapi.entity.Project;
import com.selnovio.utils.common.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpService {

    /**
     * The JSON type is used for the POST and PATCH bodies built from JSONObject text, and the
     * stream type for the raw file bytes sent by createFileData and updateFile.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream; charset=utf-8");

    /**
     * Assigned only inside getInstance, together with okHttpHelper, so the static helper every
     * request method uses exists once an instance has been handed out.
     */
    private static volatile OkHttpService uniqueInstance = null;
    private static volatile OkHttpHelper okHttpHelper = null;

    /**
     * Basic credential set by userLogin and sent by addHeaderToken; it stays null until userLogin
     * has run.
     */
    private String token;

    /**
     * Synchronized so that concurrent first calls create exactly one service and one helper, both
     * assigned under the same lock before the instance is returned.
     */
    public synchronized static OkHttpService getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new OkHttpService();
            okHttpHelper = new OkHttpHelper();
        }
        return uniqueInstance;
    }

    private void addHeaderToken(Request.Builder builder) {
        // Reads the token at build time, so a later userLogin changes the credential of every
        // request built after it.
        builder.addHeader("Authorization", "Basic " + this.token);
    }

    private void addHeaderProjectId(Request.Builder builder) {
        // Looks up the current project on every request, so changing currentProjects in
        // CloudSettings takes effect on the next call; the current project must already be loaded
        // before any call that adds this header.
        builder.addHeader("X-Project-id", CloudSettings.instance.projects.get(CloudSettings.instance.currentProjects).id);
    }

    private void addHeaderContentTypeJson(Request.Builder builder) {
        builder.addHeader("Content-type", "application/json");
    }

    private void addHeaderContentTypeStream(Request.Builder builder) {
        builder.addHeader("Content-type", "application/octet-stream");
    }

    private void addHeaderGzip(Request.Builder builder) {
        builder.addHeader("Content-Encoding", "gzip");
    }

    /**
     * A header holds printable ASCII only (RFC 6266): the quoted name escapes '"' and '\' and has
     * '_' for any other character, and filename* carries the whole name as UTF-8.
     */
    private void addHeaderContentDisposition(Request.Builder builder, String name) {
        // For a name like naïve "x".txt this gives na_ve \"x\".txt: first every character outside
        // space to tilde becomes '_', then each quote or backslash gets a backslash in front.
        String quoted = name.replaceAll("[^\\x20-\\x7e]", "_").replaceAll("([\"\\\\])", "\\\\$1");
        // Uri.encode leaves letters, digits, _-!.~'()* and the listed extra characters as they
        // are, so the replace calls then percent-encode ' ( ) and *; for my file(1).txt the result
        // is my%20file%281%29.txt.
        String encoded = Uri.encode(name, "!#$&+^`|~").replace("'", "%27").replace("(", "%28").replace(")", "%29").replace("*", "%2A");
        builder.addHeader("Content-Disposition", "attachment; filename=\"" + quoted + "\"; filename*=UTF-8''" + encoded);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as unavailable;
        // a network that is still connecting counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Checks the credentials by requesting the base server URL with them; on success it returns
     * the same login and password, and the token stays set for every later call.
     */
    Pair<String, String> userLogin(String login, String password) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();

        // The token is stored before the request is sent, so it stays replaced even when the check
        // fails.
        this.token = okHttpHelper.convertLoginToToken(login, password);
        String url = CloudSettings.getServerCloudUrl();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Basic " + this.token)
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // The body is not needed, but it is closed so the connection is released.
                response.body().close();
                return new Pair<String, String>(login, password);
            }
            // Any status outside 200 to 299 becomes a FilesystemException carrying the server's
            // Message field when the body has one.
            throw setServerException(response);
        } catch (IOException e) {
            throw setIOException(e, "Input/Output Authorization error");
        }
    }

    /**
     * Lists the projects visible to the token; no project header is sent, so this can run before
     * any project is chosen.
     */
    List<Project> getListProjects() throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        // Paths are appended with no separator, so the base URL has to end in '/' for this and
        // every other endpoint here.
        String url = CloudSettings.getServerCloudUrl() + "projects";
        Request.Builder builder = new Request.Builder()
                .url(url);
        addHeaderToken(builder);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // The reply must be a JSON array of project objects; an empty array gives an empty
                // list, and one malformed element aborts the whole list with a JSONException.
                JSONArray jsonArray = new JSONArray(response.body().string());
                List<Project> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Project project = new Project(obj);
                    list.add(project);
                }
                return list;
            }
            throw setServerException(response);
        } catch (JSONException e) {
            // JSON errors are replaced by a fixed text, so the parser's own message does not reach
            // the caller.
            throw new FilesystemException("Generate project's models error");
        } catch (IOException e) {
            throw setIOException(e, "Input/Output get projects error");
        }
    }


    /**
     * Lists the collections below idParent; a null or empty idParent drops the parentId query
     * entirely.
     */
    public List<Collection> getCollections(String idParent) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        StringBuilder builder = new StringBuilder();
        builder.append(CloudSettings.getServerCloudUrl());
        builder.append("collections");
        if (!StringUtils.isEmpty(idParent)) {
            builder.append("?parentId=");
            // idParent goes into the query as it is, with no URL encoding.
            builder.append(idParent);
        }

        Request.Builder builderr = new Request.Builder().url(builder.toString());
        addHeaderToken(builderr);
        addHeaderProjectId(builderr);

        Request request = builderr.build();

        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                JSONArray jsonArray = new JSONArray(response.body().string());
                List<Collection> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    Collection collection = new Collection(obj);
                    list.add(collection);
                }
                return list;
            }
            throw setServerException(response);
        } catch (JSONException e) {
            throw new FilesystemException("Generate collection's models error");
        } catch (IOException e) {
            throw setIOException(e, "Input/Output get collections error");
        }
    }

    /**
     * Fetches one collection; a null or empty id requests the bare collections URL, whose reply
     * must then still parse as a single JSON object.
     */
    public Collection getCollection(String idCollection) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();

        StringBuilder builder = new StringBuilder();
        builder.append(CloudSettings.getServerCloudUrl());
        builder.append("collections");
        if (!StringUtils.isEmpty(idCollection)) {
            builder.append("/");
            builder.append(idCollection);
        }

        Request.Builder builderr = new Request.Builder().url(builder.toString());
        addHeaderToken(builderr);
        addHeaderProjectId(builderr);

        Request request = builderr.build();

        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String t = response.body().string();
                JSONObject jsonObject = new JSONObject(t);
                return new Collection(jsonObject);
            }
            throw setServerException(response);
        } catch (JSONException e) {
            throw new FilesystemException("Generate collection's model error");
        } catch (IOException e) {
            throw setIOException(e, "Input/Output get collection error");
        }
    }

    /**
     * Fetches the files of one collection; the query always carries pageSize=all, so the result is
     * one unpaged list.
     */
    public List<File> getFilesInCollection(String idCollection) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        StringBuilder builder = new StringBuilder();
        builder.append(CloudSettings.getServerCloudUrl());
        builder.append("files");
        builder.append("?collectionId=");

        if (!StringUtils.isEmpty(idCollection)) {
            builder.append(idCollection);
        } else {
            // With no collection id the literal text null is sent as the collectionId value.
            builder.append("null");
        }
        builder.append("&pageSize=all");

        Request.Builder builderr = new Request.Builder().url(builder.toString());
        addHeaderToken(builderr);
        addHeaderProjectId(builderr);
        Request request = builderr.build();
        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                JSONArray jsonArray = new JSONArray(response.body().string());
                List<File> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    File file = new File(obj);
                    list.add(file);
                }
                return list;
            }
            throw setServerException(response);
        } catch (JSONException e) {
            throw new FilesystemException("Generate file's models error");
        } catch (IOException e) {
            throw setIOException(e, "Input/Output get files in collection error");
        }
    }


    /**
     * Creates a collection and returns the server's copy of it, built from the JSON object in the
     * reply.
     */
    public Collection createCollection(String name, String parentId) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        String url = CloudSettings.getServerCloudUrl() + "collections";
        Request.Builder builder = new Request.Builder().url(url);
        addHeaderToken(builder);
        addHeaderProjectId(builder);
        addHeaderContentTypeJson(builder);

        JSONObject json;
        try {
            json = new JSONObject();
            // putOpt adds nothing when name is null, so the body then carries no name field.
            json.putOpt("name", name);
            // parentId is left out of the body when it is null or empty.
            if (!StringUtils.isEmpty(parentId))
            {
                json.put("parentId", parentId);
            }
        } catch (JSONException e) {
            throw new FilesystemException("No valid name or collection error");
        }

        try {
            Request request = builder.post(RequestBody.create(MEDIA_TYPE_JSON, json.toString())).build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                return new Collection(jsonObject);
            }
            throw setServerException(response);
        } catch (JSONException e) {
            throw new FilesystemException("Generate collection's model error");
        } catch (IOException e) {
            throw setIOException(e, "Input/Output create collection error");
        }
    }

    /**
     * Renames by PATCHing a JSON body that holds only the new name; it returns true on success and
     * throws otherwise, so false is never returned.
     */
    boolean renameCollection(String name, String id) throws FilesystemException {
        try {
            OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
            String url = CloudSettings.getServerCloudUrl() + "collections/" + id;
            Request.Builder builder = new Request.Builder().url(url);
            addHeaderToken(builder);
            addHeaderProjectId(builder);
            addHeaderContentTypeJson(builder);

            JSONObject json = new JSONObject();
            json.putOpt("name", name);
            Request request = builder.patch(RequestBody.create(MEDIA_TYPE_JSON, json.toString())).build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                response.body().close();
                return true;
            }
            throw setServerException(response);
        } catch (JSONException e) {
            throw new FilesystemException("Generate new file's name error");
        } catch (IOException e) {
            throw setIOException(e, "Input/Output rename collection error");
        }
    }

    /**
     * Deletes the collection with this id; failure is reported by exception, never by a false
     * result.
     */
    boolean deleteCollection(String id) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        String url = CloudSettings.getServerCloudUrl() + "collections/" + id;
        Request.Builder builder = new Request.Builder().url(url);
        addHeaderToken(builder);
        addHeaderProjectId(builder);

        Request request = builder.delete().build();

        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                response.body().close();
                return true;
            }
            throw setServerException(response);
        } catch (IOException e) {
            throw setIOException(e, "Input/Output delete collection error");
        }
    }

    /**
     * Downloads the file's data endpoint and returns the whole body as one array, so the file must
     * fit in memory.
     */
    byte[] getFileData(String id) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        String url = CloudSettings.getServerCloudUrl() + "files/" + id + "/data";
        Request.Builder builder = new Request.Builder().url(url);

        addHeaderToken(builder);
        addHeaderProjectId(builder);
        addHeaderGzip(builder);
        addHeaderContentTypeStream(builder);
        Request request = builder.get().build();
        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                // bytes() reads the body to its end and closes it.
                return response.body().bytes();
            }
            throw setServerException(response);
        } catch (IOException e) {
            throw setIOException(e, "Input/Output file's data error");
        }
    }

    /**
     * Same PATCH pattern as renameCollection, sent to the file path instead.
     */
    boolean renameFile(String name, String id) throws FilesystemException {
        try {
            OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
            String url = CloudSettings.getServerCloudUrl() + "files/" + id;
            Request.Builder builder = new Request.Builder().url(url);
            addHeaderToken(builder);
            addHeaderProjectId(builder);
            addHeaderContentTypeJson(builder);

            JSONObject json = new JSONObject();
            json.putOpt("name", name);
            Request request = builder.patch(RequestBody.create(MEDIA_TYPE_JSON, json.toString())).build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                response.body().close();
                return true;
            }
            throw setServerException(response);
        } catch (IOException e) {
            throw setIOException(e, "Input/Output rename file error");
        } catch (JSONException e) {
            throw new FilesystemException("No valid name error");
        }
    }

    /**
     * Uploads data as a new file and returns the created file from the reply's JSON object; the
     * name travels only in the Content-Disposition header, and the target collection only in the
     * query, which is left out when collectionId is null or empty.
     */
    public File createFileData(String name, String collectionId, byte[] data) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        StringBuilder builder = new StringBuilder();
        builder.append(CloudSettings.getServerCloudUrl());
        builder.append("files");
        if (!StringUtils.isEmpty(collectionId)) {
            builder.append("?collectionId=");
            builder.append(collectionId);
        }

        Request.Builder builderr = new Request.Builder().url(builder.toString());
        addHeaderToken(builderr);
        addHeaderProjectId(builderr);
        addHeaderGzip(builderr);
        addHeaderContentTypeStream(builderr);
        // name must not be null here, because the header helper calls replaceAll on it.
        addHeaderContentDisposition(builderr, name);
        Request request = builderr.post(RequestBody.create(MEDIA_TYPE_STREAM, data)).build();
        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                return new File(jsonObject);
            }
            throw setServerException(response);
        } catch (IOException e) {
            throw setIOException(e, "Input/Output create file error");
        } catch (JSONException e) {
            throw new FilesystemException("Generate file's model error");
        }
    }

    /**
     * Replaces the data of an existing file with a PUT of the raw bytes, on the same path
     * getFileData reads from.
     */
    boolean updateFile(String id, byte[] data) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        String url = CloudSettings.getServerCloudUrl() + "files/" + id + "/data";
        Request.Builder builder = new Request.Builder().url(url);
        addHeaderToken(builder);
        addHeaderProjectId(builder);
        addHeaderContentTypeStream(builder);
        addHeaderGzip(builder);

        Request request = builder.put(RequestBody.create(MEDIA_TYPE_STREAM, data)).build();
        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                response.body().close();
                return true;
            }
            throw setServerException(response);
        } catch (IOException e) {
            throw setIOException(e, "Input/Output update file error");
        }
    }

    /**
     * Deletes the file with this id; true on success, otherwise a FilesystemException.
     */
    boolean deleteFile(String id) throws FilesystemException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        String url = CloudSettings.getServerCloudUrl() + "files/" + id;
        Request.Builder builder = new Request.Builder().url(url);
        addHeaderToken(builder);
        addHeaderProjectId(builder);

        Request request = builder.delete().build();
        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                response.body().close();
                return true;
            }
            throw setServerException(response);
        } catch (IOException e) {
            throw setIOException(e, "Input/Output delete file error");
        }
    }

    /**
     * Fetches a file or a collection by id, choosing the path from t; unlike the other calls it
     * returns null for a non-2xx reply and lets IOException and JSONException through unwrapped.
     */
    Entity getFileById(String id, EntityType t) throws IOException, JSONException {
        OkHttpClient client = OkHttpService.okHttpHelper.getOkHttpClient();
        String url = CloudSettings.getServerCloudUrl() + (t == EntityType.File ? "files/" : "collections/") + id;
        Request.Builder builder = new Request.Builder()
                .url(url);
        addHeaderToken(builder);
        addHeaderProjectId(builder);
        Response response = client.newCall(builder.get().build()).execute();
        if (response.isSuccessful()) {
            JSONObject obj = new JSONObject(response.body().string());

            // The same JSON object builds either a File or a Collection, both returned as Entity.
            return t == EntityType.File ? new File(obj) : new Collection(obj);
        }
        // Closed because the error body is not read here.
        response.body().close();
        return null;
    }

    /**
     * The exception's own message, when it has one, wins over the fallback text, so the fallback
     * only shows when the IOException carries no message.
     */
    private FilesystemException setIOException(IOException e, String message) {
        if (e != null && e.getMessage() != null) {
            message = e.getMessage();
        }
        return new FilesystemException(message);
    }

    /**
     * Reads the error body once, which consumes it, and looks for a string field named Message; a
     * missing body, non-JSON text or an absent field all give the fixed Internal server error
     * text.
     */
    private FilesystemException setServerException(Response response) {
        try {
            String s = response.body().string();
            JSONObject j = new JSONObject(s);
            String m = j.getString("Message");
            return new FilesystemException((m));
        } catch (JSONException | IOException | NullPointerException e) {
            return new FilesystemException("Internal server error");
        }
    }

}
