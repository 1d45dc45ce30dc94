/*
 * Builds PDF reports through AsyncTraceReporter over SOR, JPEG and power-meter JSON files written
 * into a temporary folder, and builds an HTML page directly through TraceReportGenerator, then
 * reads the output back. PDF text comes back through PDFBox's text stripper and embedded files
 * through PdfFileExtractor, and the PDF the reporter saves beside its inputs is also checked.
 * setUp copies the two sample traces and registers the folder as a local filesystem service, so
 * the locators from locators() resolve through that service. Background tasks run inline, so after
 * a generate call one idle() of the main looper delivers the callback, which leaves either the PDF
 * in pdf or the failure in errors.
 */
package com.selnovio.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.selnovio.fiberanalyser.FiberAnalyser;
import com.selnovio.fiberanalyser.FiberResult;
import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.AsyncTraceReporter;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.TypesMappersFactory;
import com.selnovio.fiberizer.storage.models.Threshold;
import com.selnovio.fiberizer.threshold.ThresholdsContainer;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.local.Filesystem;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.report.impl.HtmlReporter;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reports made as the report screen makes them (AsyncTraceReporter over files of a local folder)
 * and as the R-Server upload makes its HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so each test sees only
     * the files it writes itself.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root node of the temporary folder as the local filesystem sees it; locators() searches its
     * children.
     */
    private Node folder;
    /**
     * Holds the filesystem under the service id that the reporter resolves locators against.
     */
    private ServicesContainer services;
    /**
     * Set only by the callback on success, so it stays null when generation fails, which
     * emptyInputIsRefusedWithTheReportError relies on.
     */
    private byte[] pdf;
    /**
     * Set only by the callback on failure, so it is still null after a successful run.
     */
    private AsyncTraceReporter.Errors errors;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask body on the calling thread, so generation finishes without a
        // background thread and idle() is enough to deliver what it posts to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each trace gets a base name that locators() can look up; s1310 is the trace that
        // strictSpliceThreshold's 1310 nm limit applies to.
        copy(R.raw.sample1310_lowdr, "s1310.sor");
        copy(R.raw.sample1550_lowdr, "s1550.sor");
        // The extension-to-MIME mapper comes from the app's TypesMappersFactory, so the files are
        // typed by extension as the app types them.
        Filesystem filesystem = new Filesystem(tmp.getRoot().getAbsolutePath(), TypesMappersFactory.makeExtensionToMimeTypesMapper());
        services = new ServicesContainer();
        // Node locators carry this service id, so the reporter can open the files through the
        // container.
        services.registerService("com-selnovio-filesystem-local", filesystem);
        folder = filesystem.getProvider().getRoot();
    }

    @After
    public void tearDown() {
        // Restores the default executor so the inline override does not carry over into other
        // tests.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /**
     * Reads a whole raw resource into memory; try-with-resources closes the stream even when
     * reading fails.
     */
    private static byte[] raw(int id) throws Exception {
        try (InputStream in = Application.current().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /**
     * Copies a raw sample into the temporary folder under the given file name.
     */
    private void copy(int id, String name) throws Exception {
        Files.write(tmp.getRoot().toPath().resolve(name), raw(id));
    }

    /** The locators of the folder's files of these names (without extension), in this order. */
    private List<Locator> locators(String... names) throws Exception {
        // The outer loop runs over the names, so the caller's order decides the order of the
        // traces and of the files that assertCarries checks.
        List<Locator> result = new ArrayList<>();
        for (String name : names) {
            for (Node node : folder.getChildren()) {
                // A name with no match adds nothing, and several files sharing one base name each
                // add a locator.
                if (node.getName().name.equals(name)) {
                    result.add(node.getLocator());
                }
            }
        }
        return result;
    }

    /**
     * Only success and error record anything; start and end are left empty because the tests judge
     * only the outcome.
     */
    private final AsyncTraceReporter.Callback callback = new AsyncTraceReporter.Callback() {
        @Override
        public void onGenerationStart() {
        }

        @Override
        public void onGenerationSuccess(byte[] result) {
            pdf = result;
        }

        @Override
        public void onGenerationError(AsyncTraceReporter.Errors e) {
            errors = e;
        }

        @Override
        public void onGenerationEnd() {
        }
    };

    /**
     * Runs what is queued on the main looper; the reporter's results reach pdf or errors only
     * after this.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads the PDF with PDFBox, checks the first page's orientation from its media box (wider
     * than tall counts as landscape), then returns the text of every page; the document is closed
     * on return.
     */
    private static String text(byte[] pdf, boolean landscape) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            PDRectangle box = document.getPage(0).getMediaBox();
            assertEquals(landscape, box.getWidth() > box.getHeight());
            return new PDFTextStripper().getText(document);
        }
    }

    /** Thresholds on, as set on the thresholds screen: splices at 1310 nm may lose 0.01 dB at most. */
    private static void strictSpliceThreshold() {
        // This is the app-wide container the reporter reads, so the setting holds for the rest of
        // the test.
        ThresholdsContainer thresholds = Application.current().getThresholdsContainer();
        thresholds.setEnable(true);
        Threshold t = thresholds.getThreshold(1310);
        t.setSpliceLossChecked(true);
        t.setSpliceLoss(0.01);
    }

    /** The line of the text that starts with prefix. */
    private static String line(String text, String prefix) {
        // The pattern splits on both CRLF and LF, so the search works with either line separator.
        // Only the first matching line is returned, so a repeated prefix checks just its first
        // occurrence.
        for (String line : text.split("\\r?\\n")) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        // The message names the prefix, which tells a missing line apart from a failed check on
        // its content.
        throw new AssertionError("no line " + prefix);
    }

    /**
     * Checks that the PDF embeds exactly these traces in this order, each named base plus ".sor"
     * and byte-identical to the file copied into the folder.
     */
    private void assertCarries(byte[] pdf, String... names) throws Exception {
        List<PdfFileExtractor.File> files = new PdfFileExtractor().extractFiles(pdf);
        assertEquals(names.length, files.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i] + ".sor", files.get(i).name);
            assertArrayEquals(Files.readAllBytes(tmp.getRoot().toPath().resolve(names[i] + ".sor")), files.get(i).data);
        }
    }

    @Test
    public void fullReportOverSeveralTracesHoldsSectionsVerdictsAndTheSorFiles() throws Exception {
        strictSpliceThreshold();
        // Full report named Link01 over both traces; besides the callback, the reporter writes the
        // PDF into the folder as Link01.sor.pdf, which the next check compares byte for byte.
        new AsyncTraceReporter(services).generateReportAsync(AsyncTraceReporter.ReportType.Full, "Link01", folder,
                locators("s1310", "s1550"), false, null, callback);
        idle();
        assertNull(errors);
        assertArrayEquals(pdf, Files.readAllBytes(tmp.getRoot().toPath().resolve("Link01.sor.pdf")));
        String text = text(pdf, true);
        // one page set per trace, each judged against its wavelength's thresholds
        assertTrue(line(text, "s1310").equals("s1310") && line(text, "s1550").equals("s1550"));
        // The number of pieces after a split, less one, counts the occurrences, so the report must
        // hold exactly two FAIL verdicts, one per trace.
        assertEquals(2, text.split("Result: FAIL").length - 1);
        assertTrue(line(text, "2 Splice loss 2.1000 km").endsWith("FAIL")); // 0.12 dB against 0.01 dB at 1310 nm
        assertTrue(text.contains("Splice loss (dB) 0.01"));
        // This section passes while a splice on the same trace fails, so one passing check does
        // not keep the trace from failing.
        assertTrue(line(text, "Section 2.1000 km").endsWith("dB/km 0.714 dB PASS"));
        assertTrue(line(text, "Operator").contains("Comment Synthetic sample trace"));
        assertTrue(line(text, "Direction").startsWith("Direction A->B"));
        // The traces must be embedded in the order the locators were given.
        assertCarries(pdf, "s1310", "s1550");
    }

    @Test
    public void briefReportHoldsTheEventsAndTheirVerdictOnly() throws Exception {
        // Only the global switch is set, so each wavelength keeps its default limits.
        Application.current().getThresholdsContainer().setEnable(true);
        new AsyncTraceReporter(services).generateReportAsync(AsyncTraceReporter.ReportType.Brief, "Link02", folder,
                locators("s1550"), false, null, callback);
        idle();
        String text = text(pdf, true);
        assertTrue(text.contains("Result: FAIL"));
        // In the full report, line() finds this event in s1310, where the 0.01 dB limit fails it;
        // here only s1550 is reported, and the default limit passes it.
        assertTrue(line(text, "2 Splice loss 2.1000 km").endsWith("PASS"));
        assertTrue(line(text, "4 Splice loss 5.6000 km").endsWith("FAIL")); // 0.9 dB against the default 0.3 dB
        assertTrue(text.contains("5 End of fiber 7.3000 km"));
        // These headings belong only to the full report, so none of them may appear.
        for (String fullOnly : new String[]{"Section", "Cumulative loss", "Operator", "Pass/fail thresholds"}) {
            assertFalse(fullOnly, text.contains(fullOnly));
        }
        assertCarries(pdf, "s1550");
    }

    @Test
    public void emptyInputIsRefusedWithTheReportError() throws Exception {
        // An empty locator list must end in onGenerationError instead of producing a PDF.
        new AsyncTraceReporter(services).generateReportAsync(AsyncTraceReporter.ReportType.Full, "Empty", folder,
                new ArrayList<Locator>(), false, null, callback);
        idle();
        assertNull(pdf);
        assertNotNull(errors.re);
        // No PDF file may be left in the folder after the refusal.
        assertFalse(Files.exists(tmp.getRoot().toPath().resolve("Empty.sor.pdf")));
        try {
            // Bytes that are not a PDF must raise ReportException, not yield an empty list.
            new PdfFileExtractor().extractFiles("not a pdf".getBytes(StandardCharsets.US_ASCII));
            throw new AssertionError("read a document that is no PDF");
        } catch (ReportException expected) {
            // refused
        }
    }

    @Test
    public void htmlReportForTheRServerNamesItsPngImages() throws Exception {
        // Built directly, without AsyncTraceReporter or the filesystem, the way the R-Server
        // upload builds its page.
        TraceReportGenerator.Input input = new TraceReportGenerator.Input();
        // Image paths in the page are made relative to this directory name, as the loop below
        // checks.
        input.setImagesDirName("Test_files");
        input.addEntry("Test", raw(R.raw.sample1310_lowdr));
        input.setLogo(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        input.setTitle("OTDR test");
        input.addImagePage("photo", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888));
        HtmlReporter.HtmlResult html = new TraceReportGenerator().generateFullHtmlReport(input);

        String page = new String(html.page, StandardCharsets.UTF_8);
        assertTrue(page.contains("<title>OTDR test</title>"));
        assertTrue(page.contains("No pass/fail thresholds for this wavelength"));
        assertTrue(page.contains("<td>End of fiber</td>"));
        assertEquals(3, html.images.size()); // logo, trace picture, photo
        for (HtmlReporter.HtmlImage image : html.images) {
            assertTrue(image.path.startsWith("Test_files/"));
            assertTrue(page.contains("<img src=\"" + image.path + "\""));
            // Every image must begin with the PNG signature bytes, whatever the source bitmap was.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(image.pngImage, 4));
        }
    }

    /**
     * Encodes a blank 64 by 48 picture as JPEG at quality 90; with a result, FiberAnalyser writes
     * that result into the JPEG's EXIF, while with null the JPEG carries no analysis.
     */
    private static byte[] jpeg(FiberResult result) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return result == null ? out.toByteArray() : FiberAnalyser.setExifForScopeJpeg(out.toByteArray(), result);
    }

    @Test
    public void scopeReportShowsEachPictureWithItsZones() throws Exception {
        // The FAIL comes from the B zone's defect count alone, which leaves zone A passing as the
        // check below expects.
        FiberResult result = new FiberResult();
        result.conclusion = FiberResult.Conclusion.FAIL;
        result.scope = FiberResult.FiberScope.LIGTEL_DI2000;
        result.analysisParam = 1;
        result.bDefectSignificantCount = 6; // more than five in the cladding fails it
        Files.write(tmp.getRoot().toPath().resolve("tip.jpg"), jpeg(result));
        Files.write(tmp.getRoot().toPath().resolve("plain.jpg"), jpeg(null));
        // The scope report takes no report type, and its PDF is saved as Scope.pdf, without the
        // .sor part that the trace reports add.
        new AsyncTraceReporter(services).generateReportAsyncScope("Scope", folder, locators("tip", "plain"), null, callback);
        idle();
        assertArrayEquals(pdf, Files.readAllBytes(tmp.getRoot().toPath().resolve("Scope.pdf")));
        // Scope reports are portrait, unlike the trace reports above.
        String text = text(pdf, false);
        assertTrue(text.contains("Result: FAIL"));
        assertTrue(text.contains("A core PASS") && text.contains("B cladding FAIL"));
        // This text is for plain.jpg, which has no analysis written into its JPEG.
        assertTrue(text.contains("The picture holds no analysis result"));
        // Pictures are drawn into the pages rather than attached, so the PDF embeds no files.
        assertTrue(new PdfFileExtractor().extractFiles(pdf).isEmpty());
    }

    @Test
    public void powerMeterReportTabulatesEachDirection() throws Exception {
        // One table at 1310 nm with both directions: ab gives loss, return loss and reference
        // power, while ba gives only loss.
        String oxlts = "{\"deviceSerialNumber\":\"UPM-7\",\"jobId\":\"J1\",\"cableId\":\"C2\",\"fiberId\":\"F3\",\"lengthKm\":12,"
                + "\"tables\":[{\"dateTime\":\"2019-05-04T10:20:30.000Z\",\"note\":\"east\",\"rows\":{\"1310\":{"
                + "\"ab\":{\"insertionLossdB\":\"1.234\",\"opticalReturnLossPositivedB\":\"-45.3\",\"referencePowerdBm\":\"-12.345\"},"
                + "\"ba\":{\"insertionLossdB\":\"2\"}}}}]}";
        Files.write(tmp.getRoot().toPath().resolve("run.oxlts"), oxlts.getBytes(StandardCharsets.UTF_8));
        // The base name run matches the .oxlts file written above.
        new AsyncTraceReporter(services).generateReportAsyncOpm("Opm", folder, locators("run"), null, callback);
        idle();
        // Reads the PDF the reporter saved into the folder instead of the callback's bytes, and
        // expects portrait pages.
        String text = text(Files.readAllBytes(tmp.getRoot().toPath().resolve("Opm.pdf")), false);
        assertTrue(text.contains("S/N UPM-7") && text.contains("Length (km) 12"));
        assertTrue(text.contains("Note: east"));
        // Values are printed with two decimals (1.234 as 1.23, -12.345 as -12.35), and the return
        // loss -45.3 appears without its sign as 45.30.
        assertTrue(text.contains("1310 A->B 1.23 45.30 -12.35"));
        // The loss string "2" is printed as 2.00.
        assertTrue(text.contains("1310 B->A 2.00"));
    }
}
