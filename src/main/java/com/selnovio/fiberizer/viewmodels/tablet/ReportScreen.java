package com.selnovio.fiberizer.viewmodels.tablet;

import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.viewmodels.AndroidBindingUtils;
import com.selnovio.fiberizer.viewmodels.ReportInputPanelViewModel;
import com.selnovio.fiberizer.viewmodels.ReportsScreenFilesystemViewModel;
import com.selnovio.utils.observer.Subscriptions;

/**
 * Report generation screen: a filesystem panel on the left to pick the input files and the report
 * input panel on the right. The left panel browses SOR, scope or power meter files, following the
 * report kind chosen on the right (BroadcastCommands.ChangeReportModel); any other position leaves
 * it as it is.
 */
public class ReportScreen extends Screen {
    private final ReportsScreenFilesystemViewModel sorFilesystemViewModel;
    private final ReportsScreenFilesystemViewModel scopeFilesystemViewModel;
    private final ReportsScreenFilesystemViewModel opmFilesystemViewModel;
    private final Subscriptions subscriptions = new Subscriptions();

    public ReportScreen(ReportsScreenFilesystemViewModel sorFilesystemViewModel,
                        ReportsScreenFilesystemViewModel scopeFilesystemViewModel,
                        ReportsScreenFilesystemViewModel opmFilesystemViewModel,
                        ReportInputPanelViewModel reportInputPanelViewModel) {
        super(sorFilesystemViewModel, R.layout.filesystem_panel,
                reportInputPanelViewModel, R.layout.report_input_panel);
        this.sorFilesystemViewModel = sorFilesystemViewModel;
        this.scopeFilesystemViewModel = scopeFilesystemViewModel;
        this.opmFilesystemViewModel = opmFilesystemViewModel;

        subscriptions.add(BroadcastCommands.ChangeReportModel.weakSubscribe((s, o, bundle) ->
                showFilesystemFor(bundle.getInt(BroadcastCommands.ChangeReportModel.POSITION_MODEL))));
    }

    private void showFilesystemFor(int reportModel) {
        ReportsScreenFilesystemViewModel filesystemViewModel;
        switch (reportModel) {
            case BroadcastCommands.ChangeReportModel.MEASUREMENT:
                filesystemViewModel = sorFilesystemViewModel;
                break;
            case BroadcastCommands.ChangeReportModel.SCOPE:
                filesystemViewModel = scopeFilesystemViewModel;
                break;
            case BroadcastCommands.ChangeReportModel.OPM:
                filesystemViewModel = opmFilesystemViewModel;
                break;
            default:
                return;
        }
        AndroidBindingUtils.setIfDiffers(leftPanelVM, filesystemViewModel);
    }
}
