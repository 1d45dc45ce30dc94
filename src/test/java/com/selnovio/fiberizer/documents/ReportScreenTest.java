package com.selnovio.fiberizer.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.radaee.viewlib.PdfView;
import com.selnovio.report.PdfFileExtractor;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The reports screen: report type and inputs picked, the OTDR, scope and power meter PDFs made, read and left. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreenTest {
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        if (activity != null) {
            Ui.stop(activity);
        }
    }

    /** The reports screen, with a fibre end-face picture and a power meter result beside the sample traces. */
    private void reports() throws Exception {
        activity = Ui.start("");
        try (FileOutputStream out = new FileOutputStream(new File(Ui.dataFolder(), "tip.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Files.write(new File(Ui.dataFolder(), "run.oxlts").toPath(), ("{\"deviceSerialNumber\":\"UPM-7\",\"tables\":[{"
                + "\"dateTime\":\"2019-05-04T10:20:30.000Z\",\"rows\":{\"1310\":{\"ab\":{\"insertionLossdB\":\"1.234\"}}}}]}")
                .getBytes(StandardCharsets.UTF_8));
        Ui.step(activity, "drawer:2");
    }

    private void reportType(int position) throws Exception {
        Ui.find(activity, Spinner.class).setSelection(position);
        Ui.step(activity, "wait:0.2");
    }

    /** Names the report in the save dialog, saves it into the data folder, waits for it on screen and reads its text. */
    private String make(String button, String name, String file) throws Exception {
        Ui.step(activity, "tap:text/" + button, "wait:0.3");
        Ui.find(Ui.dialogView(), EditText.class).setText(name);
        assertTrue(Ui.texts(Ui.dialogView()).contains(file));
        Ui.tapInDialog("Save");
        Ui.waitFor(() -> Ui.find(activity, PdfView.class).isShown());
        try (PDDocument document = PDDocument.load(new File(Ui.dataFolder(), file))) {
            return new PDFTextStripper().getText(document);
        }
    }

    /** The report type picks the files listed, a tap adds a file to the inputs, a tap on an input removes it. */
    @Test
    public void reportTypeAndInputsArePicked() throws Exception {
        reports();
        assertTrue(Ui.screen(activity).contains("OTDR traces report\nAdd V-Scout\nBrief report\nFull report\n"));
        Ui.openRows(activity, "Local files", "sample1310_lowDR", "sample1550_lowDR");
        String inputs = Ui.screen(activity);
        assertTrue(inputs.contains("sample1310_lowDR.sor\n✕\nsample1550_lowDR.sor\n✕\n"));
        assertFalse(inputs.contains("tip") || inputs.contains("run"));
        Ui.openRows(activity, "sample1310_lowDR.sor");
        assertFalse(Ui.screen(activity).contains("sample1310_lowDR.sor"));

        reportType(1);
        Ui.openRows(activity, "Local files");
        String scope = Ui.screen(activity);
        assertTrue(scope.contains("Fiberscope analysis report") && scope.contains("tip\n") && !scope.contains("sample1550_lowDR\n"));
        reportType(2);
        Ui.openRows(activity, "Local files");
        String opm = Ui.screen(activity);
        assertTrue(opm.contains("run\n") && !opm.contains("tip\n") && !opm.contains("sample1550_lowDR\n"));
    }

    /** The OTDR report holds the trace's events and the trace; it is shown in the app, and Back leaves it. */
    @Test
    public void otdrReportHoldsTheTraceEventsAndIsReadInTheApp() throws Exception {
        reports();
        Ui.openRows(activity, "Local files", "sample1550_lowDR");
        String report = make("Full report", "Link01", "Link01.sor.pdf");
        assertTrue(report.contains("sample1550_lowDR"));
        for (String event : new String[]{"2.1000 km", "4.0500 km", "5.6000 km", "End of fiber 7.3000 km"}) {
            assertTrue(event, report.contains(event));
        }
        assertEquals("sample1550_lowDR.sor", new PdfFileExtractor().extractFiles(
                Files.readAllBytes(new File(Ui.dataFolder(), "Link01.sor.pdf").toPath())).get(0).name);

        View pdf = Ui.find(activity, PdfView.class);
        assertTrue(Ui.texts(pdf).contains("not licensed")); // the viewer runs up to its licence check
        Ui.findText((View) pdf.getParent(), "Back").performClick();
        Ui.step(activity, "wait:0.1");
        assertFalse(pdf.isShown());
        assertTrue(Ui.screen(activity).contains("sample1550_lowDR.sor\n✕\nAdd V-Scout\n"));
    }

    /** The fiberscope report shows each picture with its verdict. */
    @Test
    public void scopeReportShowsThePicture() throws Exception {
        reports();
        reportType(1);
        Ui.openRows(activity, "Local files", "tip");
        assertTrue(make("Generate PDF", "Tips", "Tips.pdf").contains("The picture holds no analysis result"));
    }

    /** The power meter report tabulates the result file. */
    @Test
    public void powerMeterReportTabulatesTheResults() throws Exception {
        reports();
        reportType(2);
        Ui.openRows(activity, "Local files", "run");
        String report = make("Generate PDF", "Loss", "Loss.pdf");
        assertTrue(report.contains("S/N UPM-7") && report.contains("1310 A->B 1.23"));
    }
}
