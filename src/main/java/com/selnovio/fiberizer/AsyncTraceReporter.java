/*
 * Builds PDF reports on a background thread from a list of input files, stores each report in a
 * destination folder and reports the outcome through a Callback. Each public generateReportAsync
 * method starts one AsyncTask: a trace report (full or brief), a scope report or an OPM report.
 * Every task looks up a provider for each locator through the shared ServicesContainer, then
 * fetches the nodes and reads their bytes. It passes name and content entries to a report
 * generator and writes the PDF through createFileData. That method uploads gzip-compressed data
 * for cloudapi folders and writes a local file otherwise.
 */
package com.selnovio.fiberizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Provider;
import com.selnovio.filesystem.Service;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.cloudapi.OkHttpService;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.report.OxltsReportGenerator;
import com.selnovio.report.ReportException;
import com.selnovio.report.ReportGenerator;
import com.selnovio.report.ScopeReportGenerator;
import com.selnovio.report.TraceReportGenerator;
import com.selnovio.report.impl.PdfReporter;
import com.selnovio.report.impl.TreportC;
import com.selnovio.utils.common.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;

public class AsyncTraceReporter {

    /**
     * Read only by the trace task, where Full selects the full PDF and every other value selects
     * the brief one.
     */
    public static enum ReportType {
        Full,
        Brief
    }

    /**
     * The task calls onGenerationStart before its background work, then either onGenerationSuccess
     * or onGenerationError, then onGenerationEnd. All of these run from AsyncTask's main-thread
     * callbacks. The array given to onGenerationSuccess is the plain PDF, even when a compressed
     * copy was uploaded.
     */
    public static interface Callback {
        void onGenerationStart();
        void onGenerationSuccess(byte[] pdf);
        void onGenerationError(Errors errors);
        void onGenerationEnd();
    }

    /**
     * Each task fills at most one field, and only on failure; a successful run returns an instance
     * with all three fields null.
     */
    public final class Errors {
        public final FilesystemException fe;
        public final IOException ioe;
        public final ReportException re;

        public Errors(FilesystemException fe, IOException ioe, ReportException re) {
            this.fe = fe;
            this.ioe = ioe;
            this.re = re;
        }

        /**
         * True when any of the three fields is set; onPostExecute uses it to pick between the
         * error and success callbacks.
         */
        private boolean isErrorsRegistered() {
            return fe != null || ioe != null || re != null;
        }
    }

    /**
     * Options are fixed when the task is built. The single execute parameter carries the report
     * name (first) and the input locators (second).
     */
    private final class ReportGenerationAsyncTask extends AsyncTask<Pair<String,List<Locator>>, Void, Pair<byte[],Errors>> {

        private final Callback callback;

        private final ReportType type;
        private final boolean isVscoutEnabled;
        /**
         * Destination folder for the finished PDF, handed to createFileData.
         */
        private final Node folderNode;

        /**
         * May be null; a null bitmap adds no image page.
         */
        private final Bitmap bitmap;

        private ReportGenerationAsyncTask(ReportType type, boolean isVscoutEnabled, Node folderNode, Bitmap bitmap, Callback callback) {
            this.type = type;
            this.isVscoutEnabled = isVscoutEnabled;
            this.folderNode = folderNode;
            this.callback = callback;
            this.bitmap = bitmap;
        }

        /* Retrieving input nodes */

        private final class NodeRequest {
            public final Provider provider;
            public final Locator locator;

            private NodeRequest(Provider provider, Locator locator) {
                this.provider = provider;
                this.locator = locator;
            }
        }

        /**
         * Every provider is resolved before any node is fetched, so a locator with an unknown
         * scheme, or a service without a provider, stops the run before any I/O. That
         * IllegalStateException is unchecked and is not one of the exceptions doInBackground turns
         * into Errors. The list keeps the locators' order.
         */
        private List<NodeRequest> buildNodeRequestsList(List<Locator> locators) {
            List<NodeRequest> requests = new ArrayList<NodeRequest>();
            for (Locator locator : locators) {
                Service inputItemService = servicesContainer.getServiceForScheme(locator.getScheme());
                if (inputItemService == null) {
                    throw new IllegalStateException("can't find service for report input item");
                }
                Provider provider = inputItemService.getProvider();
                if (provider == null) {
                    throw new IllegalStateException("report input item service's provider is null");
                }
                requests.add(new NodeRequest(provider,locator));
            }
            return requests;
        }

        /**
         * Keeps request order, so index i of the result belongs to locator i; a
         * FilesystemException from any provider ends the whole fetch.
         */
        List<Node> fetchInputNodes(List<NodeRequest> requests) throws FilesystemException {
            List<Node> reports = new ArrayList<Node>(requests.size());
            for (NodeRequest request : requests) {
                reports.add(request.provider.nodeForLocator(request.locator));
            }
            return reports;
        }

        /**
         * Reads the node's whole stream into memory in 1 KB chunks. For example, a 2500-byte file
         * takes reads of 1024, 1024 and 452 bytes before read returns -1. The stream is closed in
         * finally, even when a read throws.
         */
        byte[] getContents(Node node) throws IOException, FilesystemException {
            InputStream is = null;
            try {
                is = node.getContentsStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                return os.toByteArray();
            } finally {
                StreamUtils.closeIfPossible(is);
            }
        }

        /**
         * The result is index-aligned with nodes, and addReportEntries relies on that.
         */
        List<byte[]> fetchContents(List<Node> nodes) throws IOException, FilesystemException {
            List<byte[]> contents = new ArrayList<byte[]>(nodes.size());
            for (Node node : nodes) {
                contents.add(getContents(node));
            }
            return contents;
        }

        /* Making report */

        private String getName(Node node) {
            // Nodes in the jobs scheme are named by the parent and item names; for example, parent
            // "JobA" and item "trace1" give "JobA_trace1". Every other node uses its own name.
            Locator locator =  node.getLocator();
            if(locator.getScheme().equals("com-selnovio-jobs")) {
                return locator.getParent().getName() + "_" +locator.getName();
            }

            return node.getName().name;
        }

        void addReportEntries(List<Node> nodes, List<byte[]> contents, TraceReportGenerator.Input input) {
            // Entries pair names and contents by index, so a length mismatch throws before any
            // entry is added.
            if (nodes.size() != contents.size()) {
                throw new IllegalArgumentException("nodes.size should be equal to contents size");
            }
            for (int i = 0; i < nodes.size(); ++i) {
                input.addEntry(getName(nodes.get(i)), contents.get(i));
            }
        }

        /* Storing report to file system */

        byte[] writeReportData(String reportName, byte[] reportData) throws IOException, FilesystemException {
            // Appends the two-part extension, so report name "route1" is stored as
            // "route1.sor.pdf".
            return createFileData(reportName, "sor.pdf", folderNode, reportData);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            callback.onGenerationStart();
        }

        @Override
        protected Pair<byte[],Errors> doInBackground(Pair<String, List<Locator>>... params) {
            // Only params[0] is read; generateReportAsync always passes one pair. The order is:
            // resolve providers, fetch nodes, read bytes, add entries, set the optional pages and
            // settings, then generate and store.
            try {
                TraceReportGenerator traceReportGenerator = new TraceReportGenerator();
                TraceReportGenerator.Input input = new TraceReportGenerator.Input();

                List<Node> inputNodes = fetchInputNodes(buildNodeRequestsList(params[0].second));
                List<byte[]> contents = fetchContents(inputNodes);

                addReportEntries(inputNodes, contents, input);

                if (bitmap != null) {
                    input.addImagePage("", bitmap);
                }

                // When this is enabled, the macrobend value from the analysis thresholds is
                // applied and a link map page is added.
                if (isVscoutEnabled) {
                    input.setMacrobendThreshold(
                            Application.current().getAnalysisThresholdsContainer().getAnalysisThreshold().getMacrobend());
                    input.enableLinkMapPage();
                }

                input.setLogo(BitmapFactory.decodeResource(
                        Application.current().getBaseContext().getResources(),
                        R.drawable.report_logo));

                // The formatter's integer is used as an index into DistanceUnit.values(), so both
                // must list units in the same order; for example, 2 selects the third constant.
                input.setDistanceUnit(TreportC.DistanceUnit.values()[Application.current().getUnitFormatter().getDistanceUnit()]);

                ThresholdsContainer thresholdsContainer = Application.current().getThresholdsContainer();
                // The event thresholds JSON is attached only while the container is enabled.
                if (thresholdsContainer.isEnable()) {
                    input.setEventThresholdsContainerJson(thresholdsContainer.getThresholdsReport());
                }

                PdfReporter.PdfResult pdfResult = type == ReportType.Full
                        ? traceReportGenerator.generateFullPdfReport(input)
                        : traceReportGenerator.generateBriefPdfReport(input);

                // For cloud folders the upload is compressed, but the returned array is the plain
                // PDF, which becomes the success payload.
                byte[] reportData = writeReportData(params[0].first, pdfResult.pdf);
                // Null means the local folder is not a directory or the cloud call returned no
                // file entity. Throwing here routes that case into Errors.fe.
                if (reportData == null) {
                    throw new FilesystemException();
                }
                // All-null Errors marks success for onPostExecute.
                return (Pair.create(reportData, new Errors(null, null, null)));
            } catch (FilesystemException fe) {
                return Pair.create(null, new Errors(fe, null, null));
            } catch (IOException ioe) {
                return Pair.create(null, new Errors(null, ioe, null));
            } catch (ReportException re) {
                return Pair.create(null, new Errors(null, null, re));
            } catch (JSONException je) {
                // JSON errors are reported as an IOException in Errors
                return Pair.create(null, new Errors(null, new IOException(je), null));
            }
        }

        @Override
        protected void onPostExecute(Pair<byte[],Errors> result) {
            // Runs on the main thread after doInBackground returns. Every path through
            // doInBackground's catches returns a Pair with a non-null Errors.
            if (result.second.isErrorsRegistered()) {
                callback.onGenerationError(result.second);
            } else {
                callback.onGenerationSuccess(result.first);
            }
            // Called after both outcomes.
            callback.onGenerationEnd();
        }
    }

    /**
     * Same fetch-and-store pipeline as the trace task, but through ScopeReportGenerator. It has no
     * report type, vscout, unit or threshold options, and its file extension is "pdf".
     */
    private final class ReportGenerationAsyncScopeTask extends AsyncTask<Pair<String,List<Locator>>, Void, Pair<byte[],Errors>> {

        private final Callback callback;

        private final Node folderNode;

        private final Bitmap bitmap;

        private ReportGenerationAsyncScopeTask(Node folderNode, Bitmap bitmap, Callback callback) {
            this.folderNode = folderNode;
            this.callback = callback;
            this.bitmap = bitmap;
        }

        /* Retrieving input nodes */

        private final class NodeRequest {
            public final Provider provider;
            public final Locator locator;

            private NodeRequest(Provider provider, Locator locator) {
                this.provider = provider;
                this.locator = locator;
            }
        }

        /**
         * Same scheme-based provider lookup as the trace task: any missing service or provider
         * throws before nodes are fetched.
         */
        private List<NodeRequest> buildNodeRequestsList(List<Locator> locators) {
            List<NodeRequest> requests = new ArrayList<NodeRequest>();
            for (Locator locator : locators) {
                Service inputItemService = servicesContainer.getServiceForScheme(locator.getScheme());
                if (inputItemService == null) {
                    throw new IllegalStateException("can't find service for report input item");
                }
                Provider provider = inputItemService.getProvider();
                if (provider == null) {
                    throw new IllegalStateException("report input item service's provider is null");
                }
                requests.add(new NodeRequest(provider,locator));
            }
            return requests;
        }

        List<Node> fetchInputNodes(List<NodeRequest> requests) throws FilesystemException {
            List<Node> reports = new ArrayList<Node>(requests.size());
            for (NodeRequest request : requests) {
                reports.add(request.provider.nodeForLocator(request.locator));
            }
            return reports;
        }

        /**
         * Reads the whole stream in 1 KB chunks and closes it in finally.
         */
        byte[] getContents(Node node) throws IOException, FilesystemException {
            InputStream is = null;
            try {
                is = node.getContentsStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                return os.toByteArray();
            } finally {
                StreamUtils.closeIfPossible(is);
            }
        }

        List<byte[]> fetchContents(List<Node> nodes) throws IOException, FilesystemException {
            List<byte[]> contents = new ArrayList<byte[]>(nodes.size());
            for (Node node : nodes) {
                contents.add(getContents(node));
            }
            return contents;
        }

        /* Making report */

        List<ReportGenerator.InputEntry> addReportEntries(List<Node> nodes, List<byte[]> contents) {
            // Unlike the trace task, names always come from the node's own name, even for
            // jobs-scheme locators. The entries are returned as a list rather than added to an
            // input.
            if (nodes.size() != contents.size()) {
                throw new IllegalArgumentException("nodes.size should be equal to contents size");
            }
            List<ReportGenerator.InputEntry> entries = new ArrayList<ReportGenerator.InputEntry>(nodes.size());
            for (int i = 0; i < nodes.size(); ++i) {
                entries.add(new ReportGenerator.InputEntry(nodes.get(i).getName().name, contents.get(i)));
            }
            return entries;
        }

        /* Storing report to file system */

        byte[] writeReportData(String reportName, byte[] reportData) throws IOException, FilesystemException {
            // Report name "route1" is stored as "route1.pdf".
            return createFileData(reportName, "pdf", folderNode, reportData);
        }

        @Override
        protected void onPreExecute() {
            callback.onGenerationStart();
        }

        @Override
        protected Pair<byte[],Errors> doInBackground(Pair<String, List<Locator>>... params) {
            try {
                ScopeReportGenerator scopeReportGenerator = new ScopeReportGenerator();

                // Providers are resolved first and nodes fetched after, so a lookup failure leaves
                // no partial reads.
                List<Node> inputNodes = fetchInputNodes(buildNodeRequestsList(params[0].second));
                List<byte[]> contents = fetchContents(inputNodes);

                ScopeReportGenerator.Input input = new ScopeReportGenerator.Input();
                input.addEntries(addReportEntries(inputNodes, contents));

                if (bitmap != null) {
                    input.addImagePage("", bitmap);
                }

                input.setLogo(BitmapFactory.decodeResource(
                        Application.current().getBaseContext().getResources(),
                        R.drawable.report_logo));

                // The generator may throw ReportException; it becomes Errors.re.
                PdfReporter.PdfResult pdfResult = scopeReportGenerator.generatePdfReport(input);
                byte[] reportData = writeReportData(params[0].first, pdfResult.pdf);
                // A null result, caused by a non-directory local folder or an empty cloud
                // response, is reported as a FilesystemException.
                if (reportData == null) {
                    throw new FilesystemException();
                }
                return (Pair.create(reportData, new Errors(null, null, null)));
            } catch (FilesystemException fe) {
                return Pair.create(null, new Errors(fe, null, null));
            } catch (IOException ioe) {
                return Pair.create(null, new Errors(null, ioe, null));
            } catch (ReportException re) {
                return Pair.create(null, new Errors(null, null, re));
            }
        }

        @Override
        protected void onPostExecute(Pair<byte[],Errors> result) {
            // Picks the error callback when any Errors field is set, then always ends with
            // onGenerationEnd.
            if (result.second.isErrorsRegistered()) {
                callback.onGenerationError(result.second);
            } else {
                callback.onGenerationSuccess(result.first);
            }
            callback.onGenerationEnd();
        }
    }

    /**
     * Same pipeline again, but OxltsReportGenerator receives each file as text rather than raw
     * bytes. The report is stored with the "pdf" extension.
     */
    private final class ReportGenerationAsyncOpmTask extends AsyncTask<Pair<String,List<Locator>>, Void, Pair<byte[],Errors>> {

        private final Callback callback;

        private final Node folderNode;

        private final Bitmap bitmap;

        private ReportGenerationAsyncOpmTask(Node folderNode, Bitmap bitmap, Callback callback) {
            this.folderNode = folderNode;
            this.callback = callback;
            this.bitmap = bitmap;
        }

        /* Retrieving input nodes */

        private final class NodeRequest {
            public final Provider provider;
            public final Locator locator;

            private NodeRequest(Provider provider, Locator locator) {
                this.provider = provider;
                this.locator = locator;
            }
        }

        /**
         * Provider lookup matches the other tasks; a missing service or provider throws
         * IllegalStateException before any fetch.
         */
        private List<NodeRequest> buildNodeRequestsList(List<Locator> locators) {
            List<NodeRequest> requests = new ArrayList<NodeRequest>();
            for (Locator locator : locators) {
                Service inputItemService = servicesContainer.getServiceForScheme(locator.getScheme());
                if (inputItemService == null) {
                    throw new IllegalStateException("can't find service for report input item");
                }
                Provider provider = inputItemService.getProvider();
                if (provider == null) {
                    throw new IllegalStateException("report input item service's provider is null");
                }
                requests.add(new NodeRequest(provider,locator));
            }
            return requests;
        }

        List<Node> fetchInputNodes(List<NodeRequest> requests) throws FilesystemException {
            List<Node> reports = new ArrayList<Node>(requests.size());
            for (NodeRequest request : requests) {
                reports.add(request.provider.nodeForLocator(request.locator));
            }
            return reports;
        }

        /**
         * Buffers the full node contents in memory; the stream is closed in finally.
         */
        byte[] getContents(Node node) throws IOException, FilesystemException {
            InputStream is = null;
            try {
                is = node.getContentsStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                return os.toByteArray();
            } finally {
                StreamUtils.closeIfPossible(is);
            }
        }

        List<byte[]> fetchContents(List<Node> nodes) throws IOException, FilesystemException {
            List<byte[]> contents = new ArrayList<byte[]>(nodes.size());
            for (Node node : nodes) {
                contents.add(getContents(node));
            }
            return contents;
        }

        /* Making report */

        List<OxltsReportGenerator.OxltsEntry> addReportEntries(List<Node> nodes, List<byte[]> contents) {
            // Names and contents are paired by index, so both lists must have the same length.
            if (nodes.size() != contents.size()) {
                throw new IllegalArgumentException("nodes.size should be equal to contents size");
            }
            List<OxltsReportGenerator.OxltsEntry> entries = new ArrayList<OxltsReportGenerator.OxltsEntry>(nodes.size());
            for (int i = 0; i < nodes.size(); ++i) {
                byte[] content = contents.get(i);
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String str = new String(content);
                entries.add(new OxltsReportGenerator.OxltsEntry(nodes.get(i).getName().name, str));
            }
            return entries;
        }

        /* Storing report to file system */

        byte[] writeReportData(String reportName, byte[] reportData) throws IOException, FilesystemException {
            return createFileData(reportName, "pdf", folderNode, reportData);
        }

        @Override
        protected void onPreExecute() {
            callback.onGenerationStart();
        }

        @Override
        protected Pair<byte[],Errors> doInBackground(Pair<String, List<Locator>>... params) {
            try {
                OxltsReportGenerator oxltsReportGenerator = new OxltsReportGenerator();

                List<Node> inputNodes = fetchInputNodes(buildNodeRequestsList(params[0].second));
                List<byte[]> contents = fetchContents(inputNodes);

                OxltsReportGenerator.Input input = new OxltsReportGenerator.Input();
                // The logo is set before the entries are added; the image page, if any, is added
                // after them.
                input.setLogo(BitmapFactory.decodeResource(
                        Application.current().getBaseContext().getResources(),
                        R.drawable.report_logo));
                input.addEntries(addReportEntries(inputNodes, contents));

                if (bitmap != null) {
                    input.addImagePage("", bitmap);
                }

                // ReportException from generation is returned as Errors.re rather than thrown.
                PdfReporter.PdfResult pdfResult = oxltsReportGenerator.generatePdfReport(input);
                byte[] reportData = writeReportData(params[0].first, pdfResult.pdf);
                // A null write result becomes Errors.fe through this FilesystemException.
                if (reportData == null) {
                    throw new FilesystemException();
                }
                return (Pair.create(reportData, new Errors(null, null, null)));
            } catch (FilesystemException fe) {
                return Pair.create(null, new Errors(fe, null, null));
            } catch (IOException ioe) {
                return Pair.create(null, new Errors(null, ioe, null));
            } catch (ReportException re) {
                return Pair.create(null, new Errors(null, null, re));
            }
        }

        @Override
        protected void onPostExecute(Pair<byte[],Errors> result) {
            // Success delivers the stored PDF bytes; onGenerationEnd follows in both cases.
            if (result.second.isErrorsRegistered()) {
                callback.onGenerationError(result.second);
            } else {
                callback.onGenerationSuccess(result.first);
            }
            callback.onGenerationEnd();
        }
    }

    /**
     * Shared by every task through inner-class access; it maps a locator's scheme to the service
     * whose provider reads that locator.
     */
    final private ServicesContainer servicesContainer;

    public AsyncTraceReporter(ServicesContainer servicesContainer) {
        this.servicesContainer = servicesContainer;
    }

    /**
     * Each call builds a fresh task, since an AsyncTask runs only once. As AsyncTask requires, it
     * must be called from the main thread.
     */
    public void generateReportAsync(ReportType type, String reportName, Node folderForStoring, List<Locator> input,
                                    boolean vscoutEnabled, Bitmap bitmap, Callback callback) {
        new ReportGenerationAsyncTask(type, vscoutEnabled, folderForStoring, bitmap, callback).execute(Pair.create(reportName, input));
    }

    /**
     * Same as generateReportAsync, but for a scope report with no type or vscout option.
     */
    public void generateReportAsyncScope(String reportName, Node folderForStoring, List<Locator> input, Bitmap bitmap, Callback callback) {
        new ReportGenerationAsyncScopeTask(folderForStoring, bitmap, callback).execute(Pair.create(reportName, input));
    }

    /**
     * Same as the scope variant, but the inputs are decoded as text for OxltsReportGenerator.
     */
    public void generateReportAsyncOpm(String reportName, Node folderForStoring, List<Locator> input, Bitmap bitmap, Callback callback) {
        new ReportGenerationAsyncOpmTask(folderForStoring, bitmap, callback).execute(Pair.create(reportName, input));
    }

    /**
     * A cloudapi folder gets an upload into the folder with that id. Any other folder is written
     * locally at the path given by its id, or at the app data folder when the id is null.
     */
    private byte[] createFileData(String fileName, String extension, Node destFolderNode, byte[] data) throws IOException, FilesystemException {
        if (destFolderNode.getLocator().getScheme().equals("cloudapi")) {
            return createFileDataCloud(fileName, extension, destFolderNode.getId(), data);
        } else {
            return createFileDataLocal(fileName, extension, destFolderNode.getId() != null ? destFolderNode.getId() : Application.current().getDataFolderPath().toString(), data);
        }
    }

    // Uploads gzip-compressed data; returns the uncompressed data on success
    private byte[] createFileDataCloud(String fileName, String extension, String folderId, byte[] data) throws IOException, FilesystemException {
        // Compresses the whole report in memory. File name "route1" with extension "pdf" is sent
        // as "route1.pdf", and the caller gets null when the service returns no file entity.
        byte[] gzipFileData = toGzipByteArray(data);
        com.selnovio.filesystem.cloudapi.entity.File fileNode = OkHttpService.getInstance().createFileData(fileName + "." + extension, folderId, gzipFileData);
        return fileNode == null ? null : data;
    }

    private byte[] toGzipByteArray(byte[] data) throws IOException {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        GZIPOutputStream dataStream = new GZIPOutputStream(byteArray);
        dataStream.write(data);
        // close() finishes the deflater and writes the gzip trailer, so the bytes must be taken
        // only after it; otherwise the data would be cut short.
        dataStream.close();
        return byteArray.toByteArray();
    }

    private byte[] createFileDataLocal(String fileName, String extension, String folderPath, byte[] data) throws IOException {
        File dir = new File(folderPath);
        // A missing path or a regular file gives null, which the tasks turn into a
        // FilesystemException.
        if (!dir.isDirectory()) {
            return null;
        }
        fileName += "." + extension;

        File file = new File(dir, fileName);
        // FileOutputStream truncates any existing file of the same name, so a repeated report name
        // replaces the earlier file.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } finally {
            // Closing in finally releases the file even when write or flush throws.
            fileOutputStream.close();
        }

        // Returns the caller's own array, and the tasks pass it on as the success payload.
        return data;
    }
}
