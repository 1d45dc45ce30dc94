/*
 * Robolectric tests that open the 1550 nm sample from the files list, change its operator in the
 * header, then save it three ways and read the written files back. Save rewrites the source file
 * in place. Save as goes through a folder picker, a name and the PDF and link map check boxes into
 * a subfolder. VeEX-style Save as builds a job, cable, fibre and test folder path from dialog
 * entries. Each test calls openAndEdit first; tearDown restores the naming style and stops the
 * shared activity.
 */
package com.selnovio.fiberizer.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selnovio.fiberizer.R;
import com.selnovio.report.Constants;
import com.selnovio.report.LinkMapJsonSerializer;
import com.selnovio.report.PdfFileExtractor;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.utils.FileNamingPrefUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** A trace edited on its screen and saved back, saved as into a chosen folder, and saved VeEX style. */
@RunWith(RobolectricTestRunner.class)
public class SaveDocumentsTest {
    /**
     * Started by openAndEdit and stopped in tearDown; it stays null if a test fails before
     * starting it.
     */
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        // Restores the DEFAULT naming style after the VeEX test sets VEEX, whatever the test's
        // outcome.
        FileNamingPrefUtils.getInstance().saveFileNamingStyle(FileNamingPrefUtils.FileNamingStyle.DEFAULT);
        if (activity != null) {
            Ui.stop(activity);
        }
    }

    /** The 1550 nm sample opened from the files list, its operator changed in the header. */
    private void openAndEdit() throws Exception {
        activity = Ui.start("");
        Ui.openRows(activity, "Local files", "sample1550_lowDR");
        Ui.step(activity, "tap:text/Info");
        // This edit marks the document dirty, so the screen shows the "*" line that the tests wait
        // on.
        Ui.editHeader(activity, "Operator", "Ann");
    }

    private static String pdfText(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /** Save writes the edits back into the file they came from. */
    @Test
    public void saveWritesTheEditsBackToTheSameFile() throws Exception {
        openAndEdit();
        assertTrue(Ui.screen(activity).contains("*\n"));
        // The listing is taken before Save so the check after it can show that Save added no file.
        String[] files = Ui.dataFolder().list();
        Ui.step(activity, "tap:text/Save");
        // Save finishes later, so the file is only read once the "*" line has gone.
        Ui.waitFor(() -> !Ui.screen(activity).contains("*\n")); // saved

        assertEquals("Ann", SorInfo.getOperator(Ui.sor(new File(Ui.dataFolder(), "sample1550_lowDR.sor"))));
        assertEquals(Arrays.asList(files), Arrays.asList(Ui.dataFolder().list()));
        assertFalse(Ui.find(activity, com.selnovio.gui.TraceView.class).getMeasDocument().isDirty());
    }

    /** Save as puts the trace, its PDF report and its link map under the chosen folder and name. */
    @Test
    public void saveAsWritesTraceReportAndLinkMapIntoTheChosenFolder() throws Exception {
        openAndEdit();
        File out = new File(Ui.dataFolder(), "Out");
        assertTrue(out.mkdir());
        Ui.step(activity, "tap:text/Save as", "wait:0.3");
        // The folder picker opens as a second dialog, so later Ui.dialog() calls return the
        // picker; the name and check boxes are set on this saved reference.
        AlertDialog save = (AlertDialog) Ui.dialog();
        Ui.tapInDialog("Local files:...Default");
        Ui.step(activity, "wait:0.3");
        Ui.tapRow(Ui.dialogView(), "Out");
        // The picker's first text becomes the folder name once it has moved into Out, which must
        // happen before Select folder is pressed.
        Ui.waitFor(() -> Ui.texts(Ui.dialogView()).startsWith("Out\n")); // inside Out
        ((AlertDialog) Ui.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Select folder
        Ui.step(activity, "wait:0.2");
        ((EditText) save.findViewById(R.id.file_saved_dialog_et_naming)).setText("Link9");
        // Each click adds an output to the save, which is why the dialog then lists three files.
        save.findViewById(R.id.file_saved_dialog_cb_pdf).performClick();
        save.findViewById(R.id.file_saved_dialog_cb_vscout).performClick();
        assertTrue(Ui.texts(save.getWindow().getDecorView()).contains("Local files:...Out\n"));
        assertTrue(Ui.texts(save.getWindow().getDecorView()).contains("Link9.sor\nLink9.sor.pdf\nLink9.lmap\n"));
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> Ui.screen(activity).contains("Link9\nThe PDF viewer library")); // the report is shown

        SorHandle saved = Ui.sor(new File(out, "Link9.sor"));
        assertEquals("Ann", SorInfo.getOperator(saved));
        assertEquals(Arrays.asList("Link9.lmap", "Link9.sor", "Link9.sor.pdf"), sorted(out.list()));
        String report = pdfText(new File(out, "Link9.sor.pdf"));
        assertTrue(report.contains("Link9") && report.contains("5.6000 km"));
        // The PDF carries the saved trace as an attachment, and its first extracted file must
        // match the .sor byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(out, "Link9.sor").toPath()),
                new PdfFileExtractor().extractFiles(Files.readAllBytes(new File(out, "Link9.sor.pdf").toPath())).get(0).data);
        // The expected link map is serialized from the saved trace alone, with the default
        // macrobend threshold.
        assertEquals(new LinkMapJsonSerializer().serialize(Collections.singletonList(saved), Constants.DEFAULT_MACROBEND_THRESHOLD),
                new String(Files.readAllBytes(new File(out, "Link9.lmap").toPath()), StandardCharsets.UTF_8));
        // Save as leaves the source file as it was, and its header keeps the sample's empty
        // operator.
        assertEquals("", SorInfo.getOperator(Ui.sor(new File(Ui.dataFolder(), "sample1550_lowDR.sor")))); // the original stays
    }

    /**
     * Arrays.sort reorders the passed array in place, because File.list gives no fixed order.
     */
    private static java.util.List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** VeEX style: Save as asks the job, cable and fibre folders and the test, and names the trace after them. */
    @Test
    public void veexStyleSaveAsFilesTheTraceUnderJobCableFiberAndTest() throws Exception {
        FileNamingPrefUtils.getInstance().saveFileNamingStyle(FileNamingPrefUtils.FileNamingStyle.VEEX);
        openAndEdit();
        Ui.step(activity, "tap:text/Save as", "wait:0.3");
        AlertDialog save = (AlertDialog) Ui.dialog();
        String[][] folders = {{"tv_job_id", "Job7"}, {"tv_cable_id", "CabA"}, {"tv_fiber_id", "F3"}};
        for (String[] folder : folders) {
            save.findViewById(activity.getResources().getIdentifier(folder[0], "id", activity.getPackageName())).performClick();
            Ui.find(Ui.dialogView(), EditText.class).setText(folder[1]);
            Ui.tapInDialog("OK");
        }
        // The dialog fills in the test id itself; that id then names the last folder of the path.
        assertEquals("1testId", ((EditText) save.findViewById(R.id.et_trace_id)).getText().toString());
        ((CheckBox) save.findViewById(R.id.cb_generate_pdf_report)).setChecked(true);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The path is built from the three folder names typed above, in job, cable, fibre order,
        // followed by the test id.
        File test = new File(com.selnovio.fiberizer.Application.current().getDataJobsFolderPath(), "Job7/CabA/F3/1testId");
        // Waits for both the report file and the saved state, since the PDF and the trace are
        // written separately.
        Ui.waitFor(() -> new File(test, "report.sor.pdf").exists() && !Ui.screen(activity).contains("*\n"));

        SorHandle saved = Ui.sor(new File(test, "30ns_1550nm_AB.sor"));
        // The VeEX save writes the folder names into the header, stores the test id as the group
        // and keeps the edited operator.
        assertEquals(Arrays.asList("Job7", "CabA", "F3", "1testId", "Ann"), Arrays.asList(SorInfo.getJobId(saved),
                SorInfo.getCableId(saved), SorInfo.getFiberId(saved), SorInfo.getGroup(saved), SorInfo.getOperator(saved)));
        assertTrue(pdfText(new File(test, "report.sor.pdf")).contains("30ns_1550nm_AB"));
    }
}
