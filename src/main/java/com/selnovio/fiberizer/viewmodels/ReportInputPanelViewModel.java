/*
 * Keeps three lists of files chosen for a report (OTDR traces, fiberscope, power meter) and turns
 * them into PDF reports. The spinner position selects one report model. Its observer shows that
 * model's button group, and the visibility of each group then decides which list gets added files,
 * which list is searched for removals and which locators go into a report. Files come and go
 * through ReportItemAddingRequested and ReportItemRemovingRequested broadcasts, and each change is
 * announced back as ReportItemWasAdded or ReportItemWasRemoved. Generate commands open a save
 * dialog and then run AsyncTraceReporter, blocking interaction from its start to its end callback
 * and showing the PDF on success.
 */
package com.selnovio.fiberizer.viewmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.selnovio.fiberizer.AsyncTraceReporter;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.UserInteractionBlocker;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.ServicesContainer;
import com.selnovio.filesystem.locator.Locator;
import com.selnovio.gui.ReportSavedDialog;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.StringUtils;
import com.selnovio.utils.observer.Subscriptions;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.labs.EventSubscriber;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReportInputPanelViewModel {
    // Visibility
    public IntegerObservable ButtonsScopeReportVisibility = new IntegerObservable(View.GONE);
    /**
     * These visibility values double as the selected-model flag: getInputItemsLocators,
     * findInputItemsByUrl and both broadcast handlers act only on the lists whose group is
     * VISIBLE.
     */
    public IntegerObservable ButtonsSorReportVisibility = new IntegerObservable(View.GONE);
    public IntegerObservable ButtonsOpmReportVisibility = new IntegerObservable(View.GONE);

    /**
     * Every save dialog proposes this name; only the extension differs ("pdf" for fiberscope and
     * power meter, "sor.pdf" for OTDR reports).
     */
    private static final String DEFAULT_REPORT_NAME = "report";

    /**
     * Read only when an OTDR report is confirmed, and passed to the reporter as addVscout.
     */
    public final BooleanObservable AddVscoutChecked = new BooleanObservable(false);

    /**
     * An item joins a list only while that list's group is visible, and a URL already present in a
     * visible list is not added again.
     */
    public final ArrayListObservable<InputItem> InputItemsScope = new ArrayListObservable<>(InputItem.class);

    public final ArrayListObservable<InputItem> InputItemsSor = new ArrayListObservable<>(InputItem.class);

    public final ArrayListObservable<InputItem> InputItemsOpm = new ArrayListObservable<>(InputItem.class);

    /**
     * Spinner labels, filled in the constructor in a fixed order: OTDR traces, fiberscope
     * analysis, power meter.
     */
    public final ArrayListObservable<SpinnerViewModel> ReportItem = new ArrayListObservable<>(SpinnerViewModel.class);

    public final IntegerObservable ReportItemSelectedPosition = new IntegerObservable(0);

    public final Command RemoveInputItemScope = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // args[0] must be the InputItem to drop. InputItem does not override equals, so
            // removal matches this exact object. The URL is then broadcast so the file browser can
            // switch its icon back to "add".
            InputItem inputItem = (InputItem) args[0];
            InputItemsScope.remove(inputItem);
            BroadcastCommands.ReportItemWasRemoved.send(this, inputItem.locator.toStringWithIds());
        }
    };

    public final Command RemoveInputItemSor = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Same steps as RemoveInputItemScope, applied to the OTDR list.
            InputItem inputItem = (InputItem) args[0];
            InputItemsSor.remove(inputItem);
            BroadcastCommands.ReportItemWasRemoved.send(this, inputItem.locator.toStringWithIds());
        }
    };

    public final Command RemoveInputItemOpm = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Same steps as RemoveInputItemScope, applied to the power meter list.
            InputItem inputItem = (InputItem) args[0];
            InputItemsOpm.remove(inputItem);
            BroadcastCommands.ReportItemWasRemoved.send(this, inputItem.locator.toStringWithIds());
        }
    };

    public final Command GenerateScopePdf = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // With nothing chosen, no dialog opens.
            if (InputItemsScope.size() == 0)
                return;
            // The dialog hands back the chosen directory, name and image, and generation starts
            // only from that callback.
            new ReportSavedDialog(context, DEFAULT_REPORT_NAME, "pdf", (directory, reportName, image) -> generateReportAsyncScope(reportName, directory, image));
        }
    };

    public final Command GenerateOpmPdf = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (InputItemsOpm.size() == 0)
                return;
            new ReportSavedDialog(context, DEFAULT_REPORT_NAME, "pdf", (directory, reportName, image) -> generateReportAsyncOpm(reportName, directory, image));
        }
    };

    public final Command GenerateBriefReport = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (InputItemsSor.size() == 0)
                return;
            // AddVscoutChecked is read inside the callback, so its value when the dialog is
            // confirmed is the one used, not its value when the button was pressed.
            new ReportSavedDialog(context, DEFAULT_REPORT_NAME, "sor.pdf", (directory, reportName, image) -> generateReportAsync(AsyncTraceReporter.ReportType.Brief, AddVscoutChecked.get(), reportName, directory, image));
        }
    };

    public final Command GenerateFullReport = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            if (InputItemsSor.size() == 0)
                return;
            // Same flow as GenerateBriefReport, but asks for the Full report type.
            new ReportSavedDialog(context, DEFAULT_REPORT_NAME, "sor.pdf", (directory, reportName, image) -> generateReportAsync(AsyncTraceReporter.ReportType.Full, AddVscoutChecked.get(), reportName, directory, image));
        }
    };

    /**
     * Set true together with PdfBuffer in onShowSuccess; BackToReport resets both.
     */
    public final BooleanObservable PdfVisibility = new BooleanObservable(false);

    public final ObjectObservable PdfBuffer = new ObjectObservable(null);

    public final Command BackToReport = new Command() {
        @Override
        public void Invoke(View view, Object... args) {
            // Clearing the buffer before hiding the view drops the held PDF bytes.
            PdfBuffer.set(null);
            PdfVisibility.set(false);
        }
    };

    private final Observer ReportItemSelectedPositionObserver = new Observer() {
        @Override
        public void onPropertyChanged(IObservable<?> iObservable, Collection<Object> collection) {
            // If the position matches none of the three model constants, the button visibilities
            // stay as they were.
            switch (ReportItemSelectedPosition.get()) {
                case BroadcastCommands.ChangeReportModel.MEASUREMENT:
                    ButtonsScopeReportVisibility.set(View.GONE);
                    ButtonsOpmReportVisibility.set(View.GONE);
                    ButtonsSorReportVisibility.set(View.VISIBLE);
                    break;
                case BroadcastCommands.ChangeReportModel.SCOPE:
                    ButtonsSorReportVisibility.set(View.GONE);
                    ButtonsOpmReportVisibility.set(View.GONE);
                    ButtonsScopeReportVisibility.set(View.VISIBLE);
                    break;
                case BroadcastCommands.ChangeReportModel.OPM:
                    ButtonsSorReportVisibility.set(View.GONE);
                    ButtonsScopeReportVisibility.set(View.GONE);
                    ButtonsOpmReportVisibility.set(View.VISIBLE);
                    break;
            }

            // Sent after every change, whether or not a case matched.
            BroadcastCommands.ChangeReportModel.send(this, ReportItemSelectedPosition.get());
        }
    };

    private final Subscriptions subscriptions = new Subscriptions();
    private final ServicesContainer servicesContainer;
    private final ReportNameAsker reportNameAsker;
    private final UserInteractionBlocker interactionBlocker;
    private Context context;

    /**
     * All four arguments are required; each null is rejected by throwIfArgumentIsNull before
     * anything else is set up.
     */
    public ReportInputPanelViewModel(ServicesContainer servicesContainer, ReportNameAsker reportNameAsker, UserInteractionBlocker interactionBlocker, Context context) {
        ExceptionsUtils.throwIfArgumentIsNull(servicesContainer, "servicesContainer");
        this.servicesContainer = servicesContainer;

        ExceptionsUtils.throwIfArgumentIsNull(reportNameAsker, "reportNameAsker");
        this.reportNameAsker = reportNameAsker;

        ExceptionsUtils.throwIfArgumentIsNull(interactionBlocker, "interactionBlocker");
        this.interactionBlocker = interactionBlocker;

        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        this.context = context;

        // This order must match the ChangeReportModel constants used in the position observer.
        ReportItem.add(new SpinnerViewModel(context.getString(R.string.otdr_traces_report)));
        ReportItem.add(new SpinnerViewModel(context.getString(R.string.fiberscope_analysis_report)));
        ReportItem.add(new SpinnerViewModel(context.getString(R.string.power_meter_report)));

        // The position observer also runs once for the initial position, so its button group is
        // shown from the start.
        subscribeToBroadcastCommands();
        ReportItemSelectedPosition.subscribe(ReportItemSelectedPositionObserver);
        ReportItemSelectedPositionObserver.onPropertyChanged(ReportItemSelectedPosition, null);
    }

    /**
     * The emptiness check is repeated because the list can change while the save dialog is open.
     * The locators come from getInputItemsLocators, which follows the visible button group rather
     * than reading InputItemsSor directly.
     */
    private void generateReportAsync(AsyncTraceReporter.ReportType reportType, boolean addVscout, String reportName, Node directory, Bitmap image) {
        if (InputItemsSor.size() == 0)
            return;
        AsyncTraceReporter reporter = new AsyncTraceReporter(servicesContainer);
        reporter.generateReportAsync(reportType, reportName, directory, getInputItemsLocators(), addVscout,
                image, new AsyncTraceReporter.Callback() {
                    @Override
                    public void onGenerationStart() {
                        // Interaction is blocked on start and released only in onGenerationEnd,
                        // separately from the success and error callbacks.
                        interactionBlocker.blockInteraction();
                    }

                    @Override
                    public void onGenerationError(AsyncTraceReporter.Errors errors) {
                        onShowError(errors);
                    }

                    @Override
                    public void onGenerationSuccess(byte[] pdf) {
                        onShowSuccess(pdf);
                    }

                    @Override
                    public void onGenerationEnd() {
                        interactionBlocker.unblockInteraction();
                    }
                });
    }

    /**
     * Same callback pattern as generateReportAsync for the fiberscope list, with no report type or
     * vscout flag.
     */
    private void generateReportAsyncScope(String reportName, Node directory, Bitmap image) {
        if (InputItemsScope.size() == 0)
            return;
        AsyncTraceReporter reporter = new AsyncTraceReporter(servicesContainer);
        reporter.generateReportAsyncScope(reportName, directory, getInputItemsLocators(), image,
                new AsyncTraceReporter.Callback() {
                    @Override
                    public void onGenerationStart() {
                        interactionBlocker.blockInteraction();
                    }

                    @Override
                    public void onGenerationError(AsyncTraceReporter.Errors errors) {
                        onShowError(errors);
                    }

                    @Override
                    public void onGenerationSuccess(byte[] pdf) {
                        onShowSuccess(pdf);
                    }

                    @Override
                    public void onGenerationEnd() {
                        interactionBlocker.unblockInteraction();
                    }
                });
    }

    /**
     * Same callback pattern as generateReportAsync for the power meter list.
     */
    private void generateReportAsyncOpm(String reportName, Node directory, Bitmap image) {
        if (InputItemsOpm.size() == 0)
            return;
        AsyncTraceReporter reporter = new AsyncTraceReporter(servicesContainer);
        reporter.generateReportAsyncOpm(reportName, directory, getInputItemsLocators(), image,
                new AsyncTraceReporter.Callback() {
                    @Override
                    public void onGenerationStart() {
                        interactionBlocker.blockInteraction();
                    }

                    @Override
                    public void onGenerationError(AsyncTraceReporter.Errors errors) {
                        onShowError(errors);
                    }

                    @Override
                    public void onGenerationSuccess(byte[] pdf) {
                        onShowSuccess(pdf);
                    }

                    @Override
                    public void onGenerationEnd() {
                        interactionBlocker.unblockInteraction();
                    }
                });
    }

    private void onShowError(AsyncTraceReporter.Errors errors) {
        // errors is dereferenced, so it must not be null. A message from errors.fe is shown when
        // it is non-empty. For example, an fe with an empty message falls back to the generic
        // error string.
        if (errors.fe != null && StringUtils.isNotEmpty(errors.fe.getMessage())) {
            BroadcastCommands.ShowMessage.send(this, errors.fe.getMessage(), BroadcastCommands.ShowMessage.Duration.Long);
        } else {
            BroadcastCommands.ShowMessage.send(this, R.string.error_during_report_generation, BroadcastCommands.ShowMessage.Duration.Long);
        }
    }

    private void onShowSuccess(byte[] pdf) {
        // The new report file is announced first, then the bytes are stored before PdfVisibility
        // turns on, so the viewer already has the buffer when it appears.
        BroadcastCommands.NewNodeWasAddedToFilesystem.send(this);
        PdfBuffer.set(pdf);
        PdfVisibility.set(true);
    }

    private List<Locator> getInputItemsLocators() {
        // Appends the visible lists in fiberscope, OTDR, power meter order. With no visible group
        // the result is empty.
        List<Locator> inputItems = new ArrayList<>();
        if (ButtonsScopeReportVisibility.get() == View.VISIBLE) {
            for (InputItem inputItem : InputItemsScope)
                inputItems.add(inputItem.locator);
        }
        if (ButtonsSorReportVisibility.get() == View.VISIBLE) {
            for (InputItem inputItem : InputItemsSor)
                inputItems.add(inputItem.locator);
        }
        if (ButtonsOpmReportVisibility.get() == View.VISIBLE) {
            for (InputItem inputItem : InputItemsOpm)
                inputItems.add(inputItem.locator);
        }
        return inputItems;
    }

    /**
     * Matches by exact equality of toStringWithIds text and returns every hit in the visible
     * lists, so the caller gets the actual InputItem objects to remove.
     */
    private List<InputItem> findInputItemsByUrl(final String url) {
        List<InputItem> result = new ArrayList<>();
        if (ButtonsScopeReportVisibility.get() == View.VISIBLE) {
            for (InputItem inputItem : InputItemsScope) {
                if (inputItem.locator.toStringWithIds().equals(url)) {
                    result.add(inputItem);
                }
            }
        }
        if (ButtonsSorReportVisibility.get() == View.VISIBLE) {
            for (InputItem inputItem : InputItemsSor) {
                if (inputItem.locator.toStringWithIds().equals(url)) {
                    result.add(inputItem);
                }
            }
        }
        if (ButtonsOpmReportVisibility.get() == View.VISIBLE) {
            for (InputItem inputItem : InputItemsOpm) {
                if (inputItem.locator.toStringWithIds().equals(url)) {
                    result.add(inputItem);
                }
            }
        }
        return result;
    }

    private void subscribeToBroadcastCommands() {
        // Both subscriptions are kept in subscriptions for as long as this view model lives.
        subscriptions.add(BroadcastCommands.ReportItemAddingRequested.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                String url = bundle.getString("Url");
                // A URL already in any visible list is ignored, and no ReportItemWasAdded is sent
                // for it.
                List<InputItem> inputItems = findInputItemsByUrl(url);
                if (inputItems.size() > 0) {
                    return;
                } else {
                    if (ButtonsScopeReportVisibility.get() == View.VISIBLE) {
                        InputItemsScope.add(new InputItem(bundle.getString("Url")));
                    }
                    if (ButtonsSorReportVisibility.get() == View.VISIBLE) {
                        InputItemsSor.add(new InputItem(bundle.getString("Url")));
                    }
                    if (ButtonsOpmReportVisibility.get() == View.VISIBLE) {
                        InputItemsOpm.add(new InputItem(bundle.getString("Url")));
                    }
                    // The confirmation lets the file browser record the URL and switch the node's
                    // icon to "remove".
                    BroadcastCommands.ReportItemWasAdded.send(this, url);
                }
            }
        }));

        subscriptions.add(BroadcastCommands.ReportItemRemovingRequested.weakSubscribe(new EventSubscriber() {
            @Override
            public void onEventTriggered(String s, Object o, Bundle bundle) {
                String url = bundle.getString("Url");
                // removeAll uses the matched objects, so each visible list loses only its own
                // entries for this URL.
                List<InputItem> inputItems = findInputItemsByUrl(url);

                if (ButtonsScopeReportVisibility.get() == View.VISIBLE) {
                    InputItemsScope.removeAll(inputItems);
                }
                if (ButtonsSorReportVisibility.get() == View.VISIBLE) {
                    InputItemsSor.removeAll(inputItems);
                }
                if (ButtonsOpmReportVisibility.get() == View.VISIBLE) {
                    InputItemsOpm.removeAll(inputItems);
                }

                // Sent only if something was found, so a request for an unknown URL leaves the
                // file browser unchanged.
                if (inputItems.size() > 0) {
                    BroadcastCommands.ReportItemWasRemoved.send(this, url);
                }
            }
        }));
    }

    /**
     * One spinner entry: its label in an observable Value for binding.
     */
    public static class SpinnerViewModel {
        public final StringObservable Value = new StringObservable();

        public SpinnerViewModel(String value) {
            Value.set(value);
        }
    }

    /**
     * A non-static inner class, so each item is tied to an enclosing view model. Name is what the
     * list shows, and locator is what reports and URL matching use.
     */
    public final class InputItem {
        public final StringObservable Name = new StringObservable();

        public final Locator locator;

        public InputItem(String url) {
            // The URL is expected in the with-ids form, the same form toStringWithIds produces for
            // the broadcasts.
            locator = Locator.makeFromUrlWithIds(url);
            setName();
        }

        private void setName() {
            // Nodes under "com-selnovio-jobs" are named parent name + "_" + own name; for example,
            // parent "job1" and file "a.sor" give "job1_a.sor".
            if (this.locator.getScheme().equals("com-selnovio-jobs")) {
                String fileSystemNodeName = locator.getParent().getName();
                Name.set(fileSystemNodeName + "_" + locator.getName());
            } else {
                Name.set(locator.getName());
            }
        }
    }

    /**
     * Asks the user for a string and delivers it asynchronously through
     * Callback.onUserStringReceived.
     */
    public interface ReportNameAsker {
        void askForString(Callback callback);

        public interface Callback {
            void onUserStringReceived(String userString);
        }
    }
}
