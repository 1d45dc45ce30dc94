/*
 * Shows the metadata of an open SOR trace document as five bindable lists of name, value and unit
 * rows, and lets the user edit some rows through dialogs. The constructor builds a
 * SorParameterProvider over the document's handle and fills the lists. updateInfo rebuilds the
 * provider and the lists, then reapplies which splitter and span rows are editable. Tapping a row
 * makes it current and ties the Hint observables to it; EditParameter then hands that row to its
 * editor. Each editor shows a dialog, writes the result into the handle through SorInfo, marks the
 * document modified, and reads the formatted value back into the row.
 */
package com.selnovio.fiberizer.viewmodels;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.BroadcastCommands;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.SorDocument;
import com.selnovio.gui.DecimalDialog;
import com.selnovio.gui.SimpleListDialog;
import com.selnovio.gui.SimpleNumberPickerDialog;
import com.selnovio.gui.SimpleTextDialog;
import com.selnovio.sor.SorHandle;
import com.selnovio.sor.SorInfo;
import com.selnovio.sor.SorParameter;
import com.selnovio.sor.SorParameterProvider;

import gueei.binding.Command;
import gueei.binding.IObservable;
import gueei.binding.Observer;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements Backable so the host can route a back press here; back() and the GoBack_2 command
 * both end in the same broadcast.
 */
public class InfoPanelViewModel implements Backable {

    private final Activity activity;
    private final SorDocument sorDocument;
    private final SorHandle sorHandle;
    /**
     * Not final because updateInfo swaps in a new provider. Editor callbacks read this field when
     * OK is pressed, not when the dialog opens, so they always format through the latest provider.
     */
    private SorParameterProvider parameterProvider;

    /**
     * These five lists are bound by the UI. populateList refills them in place with clear and
     * addAll, so the bindings keep holding the same list objects across updateInfo calls.
     */
    public final ArrayListObservable<ParameterViewModel> FileInfoEntries =
            new ArrayListObservable<>(ParameterViewModel.class);
    public final ArrayListObservable<ParameterViewModel> GeneralEntries =
            new ArrayListObservable<>(ParameterViewModel.class);
    public final ArrayListObservable<ParameterViewModel> SupplierEntries =
            new ArrayListObservable<>(ParameterViewModel.class);
    public final ArrayListObservable<ParameterViewModel> MeasurementEntries =
            new ArrayListObservable<>(ParameterViewModel.class);
    public final ArrayListObservable<ParameterViewModel> AnalysisEntries =
            new ArrayListObservable<>(ParameterViewModel.class);

    /**
     * HintName and HintValue mirror the current row. They are set when a row becomes current and
     * are then kept in step by that row's name and value observers.
     */
    public final StringObservable HintName = new StringObservable();
    public final StringObservable HintValue = new StringObservable();
    /**
     * Starts false and is copied from the row's Editable only when a row becomes current. Later
     * changes to that row's Editable, for example from setEnableEditable, do not reach it, because
     * only Name and Value are observed.
     */
    public final BooleanObservable HintEditable = new BooleanObservable(false);

    /**
     * Null until some row's UpdateCurrParameterViewModel command runs. After that it always points
     * at the last row selected.
     */
    private ParameterViewModel currParameterViewModel;

    /**
     * Does nothing when no row is selected. A row without an editor is an error here, since
     * Editable starts out as "editor present". setEnableEditable only ever turns Editable on for
     * span and splitter rows, and all of those have editors.
     */
    public final Command EditParameter = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            if (currParameterViewModel != null) {
                if (currParameterViewModel.parameter.editor == null) {
                    throw new IllegalStateException("edit triggered for non-editable parameter view model");
                }
                currParameterViewModel.parameter.editor.editParameter(currParameterViewModel);
            }
        }
    };
    /**
     * Bindable twin of back(); both send the same GoBack broadcast.
     */
    public final Command GoBack_2 = new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            goBack();
        }
    };

    /**
     * Posts the GoBack broadcast with this view model as the sender; the navigation itself happens
     * in whoever receives it.
     */
    private void goBack() {
        BroadcastCommands.GoBack.send(InfoPanelViewModel.this);
    }

    /**
     * The handle is taken once and shared by the provider and every editor. Right after
     * construction a row's Editable reflects only whether it has an editor. The PON- and
     * event-based limits of setEnableEditable are not applied until updateInfo or
     * setEnableEditable is called.
     */
    public InfoPanelViewModel(Activity activity, SorDocument sorDocument) {
        this.activity = activity;
        this.sorDocument = sorDocument;
        sorHandle = sorDocument.getSorHandle();
        parameterProvider = new SorParameterProvider(sorHandle,
                Application.current(),
                Application.current().getUnitFormatter());
        populateLists();
    }

    /**
     * Splitter rows become editable only when the stored PON type code maps to MANUAL_PON. If
     * fromCode yields null, the enum equals call returns false and the splitters lock. Span rows
     * become editable only when the trace has at least one event. Each matched row's value is also
     * re-read from the provider, so the rows show the current document state.
     */
    public void setEnableEditable() {
        SorInfo.PonType ponType = SorInfo.PonType.fromCode(SorInfo.getPonType(sorHandle));
        boolean on = SorInfo.PonType.MANUAL_PON.equals(ponType);
        for(InfoPanelViewModel.ParameterViewModel pvm : AnalysisEntries) {
            SorParameterProvider.Parameter p = pvm.parameter.parameter;
            if(p.equals(SorParameterProvider.Parameter.FIRST_SPLITTER)) {
                pvm.Editable.set(on);
                SorParameter param = parameterProvider.getParameter(SorParameterProvider.Parameter.FIRST_SPLITTER);
                pvm.Value.set(param.value);
            }
            if(p.equals(SorParameterProvider.Parameter.SECOND_SPLITTER)) {
                pvm.Editable.set(on);
                SorParameter param = parameterProvider.getParameter(SorParameterProvider.Parameter.SECOND_SPLITTER);
                pvm.Value.set(param.value);
            }
        }
        // At zero events the span editors would return without a dialog anyway, so the span rows
        // are shown as not editable.
        boolean isActive = SorInfo.getEventsCount(sorHandle) > 0;
        for(InfoPanelViewModel.ParameterViewModel pvm : AnalysisEntries) {
            SorParameterProvider.Parameter p = pvm.parameter.parameter;
            if(p.equals(SorParameterProvider.Parameter.SPAN_BEGIN)) {
                pvm.Editable.set(isActive);
                SorParameter param = parameterProvider.getParameter(SorParameterProvider.Parameter.SPAN_BEGIN);
                pvm.Value.set(param.value);
            }
            if(p.equals(SorParameterProvider.Parameter.SPAN_END)) {
                pvm.Editable.set(isActive);
                SorParameter param = parameterProvider.getParameter(SorParameterProvider.Parameter.SPAN_END);
                pvm.Value.set(param.value);
            }
        }
        // Only observables inside the existing rows changed, not the list itself, so the list is
        // told to redraw explicitly.
        AnalysisEntries.notifyChanged();
    }

    /**
     * A fresh provider is made before repopulating so rows are formatted with the Application's
     * current unit formatter. populateLists must run first: it builds new rows whose Editable
     * depends only on editor presence, and setEnableEditable then narrows that for splitter and
     * span rows.
     */
    public void updateInfo() {
        parameterProvider = new SorParameterProvider(sorHandle,
                Application.current(),
                Application.current().getUnitFormatter());
        populateLists();
        setEnableEditable();
    }

    /**
     * Always reports the back press as handled, after posting the GoBack broadcast.
     */
    @Override
    public boolean back() {
        goBack();
        return true;
    }

    /**
     * No editors are given, so all three file info rows are read-only.
     */
    private Parameter[] fileInfoParameters() {
        return new Parameter[] {
                new Parameter(SorParameterProvider.Parameter.FILE_NAME),
                new Parameter(SorParameterProvider.Parameter.DATE_LOCAL),
                new Parameter(SorParameterProvider.Parameter.DATE)
        };
    }

    /**
     * Rows given an editor are editable. GPS coordinates, condition and trace type are built
     * without one and stay read-only.
     */
    private Parameter[] generalParameters() {
        return new Parameter[] {
                new Parameter(SorParameterProvider.Parameter.JOB,
                        new JobIdEditor()),
                new Parameter(SorParameterProvider.Parameter.CABLE_ID,
                        new CableIdEditor()),
                new Parameter(SorParameterProvider.Parameter.FIBER_ID,
                        new FiberIdEditor()),
                new Parameter(SorParameterProvider.Parameter.GROUP,
                        new GroupEditor()),
                new Parameter(SorParameterProvider.Parameter.FIBER_TYPE,
                        new FiberTypeEditor()),
                new Parameter(
                        SorParameterProvider.Parameter.ORIGINATING_LOCATION,
                        new OriginatingLocationEditor()),
                new Parameter(
                        SorParameterProvider.Parameter.TERMINATING_LOCATION,
                        new TerminatingLocationEditor()),
                new Parameter(SorParameterProvider.Parameter.GPS_COORDINATES),
                new Parameter(SorParameterProvider.Parameter.CONDITION),
                new Parameter(SorParameterProvider.Parameter.TRACE_TYPE),
                new Parameter(SorParameterProvider.Parameter.CABLE_CODE,
                        new CableCodeEditor()),
                new Parameter(SorParameterProvider.Parameter.OPERATOR,
                        new OperatorEditor()),
                new Parameter(SorParameterProvider.Parameter.COMMENT,
                        new CommentEditor())
        };
    }

    /**
     * Unlike the other groups this array is built once and reused on every repopulation. That
     * works because getListData only reads it and wraps each entry in a new Parameter. None of
     * these rows has an editor.
     */
    private final Parameter[] supplierParameters = new Parameter[] {
            new Parameter(SorParameterProvider.Parameter.SUPPLIER_NAME),
            new Parameter(SorParameterProvider.Parameter.OTDR_MAINFRAME_ID),
            new Parameter(SorParameterProvider.Parameter.OTDR_MAINFRAME_SN),
            new Parameter(SorParameterProvider.Parameter.OPTICAL_MODULE_ID),
            new Parameter(SorParameterProvider.Parameter.OPTICAL_MODULE_SN),
            new Parameter(SorParameterProvider.Parameter.SOFTWARE_REVISION),
            new Parameter(SorParameterProvider.Parameter.OTHER_INFO)
    };

    /**
     * All measurement rows are read-only, since none has an editor.
     */
    private Parameter[] makeMeasurementParametersArray() {
        return new Parameter[] {
                new Parameter(SorParameterProvider.Parameter.ACTUAL_WAVELENGTH),
                new Parameter(SorParameterProvider.Parameter.DISTANCE_RANGE),
                new Parameter(SorParameterProvider.Parameter.SECTION_BEGIN),
                new Parameter(SorParameterProvider.Parameter.SECTION_END),
                new Parameter(SorParameterProvider.Parameter.RESOLUTION),
                new Parameter(SorParameterProvider.Parameter.PULSE_WIDTH),
                new Parameter(SorParameterProvider.Parameter.AVERAGING_TIME),
                new Parameter(SorParameterProvider.Parameter.NUMBER_OF_AVERAGES),
                new Parameter(SorParameterProvider.Parameter.IS_HIGH_RES)
        };
    }

    /**
     * Linear scan of the Application-wide event list for the entry whose getIndex matches; returns
     * null when none does. The span editors dereference the result directly, so every index they
     * compute must exist in that list.
     */
    private EventViewModel findEventViewModel(int index) {
        for(EventViewModel vm : Application.current().eventViewModelList) {
            if(vm.getIndex() == index) return vm;
        }
        return null;
    }

    /**
     * Thresholds and the directional row are read-only. The span and splitter rows carry editors,
     * but setEnableEditable further limits when they count as editable.
     */
    private Parameter[] makeAnalysisParametersArray() {
        return new Parameter[] {
                new Parameter(SorParameterProvider.Parameter.REFRACTION_INDEX,
                        new RefractionIndexEditor()),
                new Parameter(SorParameterProvider.Parameter.BACKSCATTER_COEFFICIENT,
                        new BackscatteringCoefficientEditor()),
                new Parameter(SorParameterProvider.Parameter.EVENT_LOSS_THRESHOLD),
                new Parameter(SorParameterProvider.Parameter.REFLECTANCE_THRESHOLD),
                new Parameter(SorParameterProvider.Parameter.END_OF_FIBER_THRESHOLD),
                new Parameter(SorParameterProvider.Parameter.SPAN_BEGIN,
                        new SpanBeginEditor()),
                new Parameter(SorParameterProvider.Parameter.SPAN_END,
                        new SpanEndEditor()),
                new Parameter(SorParameterProvider.Parameter.PON_TYPE,
                        new PonTypeEditor()),
                new Parameter(SorParameterProvider.Parameter.FIRST_SPLITTER,
                        new FirstSplitterEditor()),
                new Parameter(SorParameterProvider.Parameter.SECOND_SPLITTER,
                        new SecondSplitterEditor()),
                new Parameter(SorParameterProvider.Parameter.DIRECTIONAL)
        };
    }

    /**
     * The group builders are called anew on each repopulation, except supplierParameters, so each
     * refill gets fresh editor objects.
     */
    private void populateLists() {
        populateList(FileInfoEntries, fileInfoParameters(), parameterProvider);
        populateList(GeneralEntries, generalParameters(), parameterProvider);
        populateList(SupplierEntries, supplierParameters, parameterProvider);
        populateList(MeasurementEntries, makeMeasurementParametersArray(), parameterProvider);
        populateList(AnalysisEntries, makeAnalysisParametersArray(), parameterProvider);
    }

    /**
     * Clearing first means rows removed from the provider's view do not linger. Each refill
     * replaces every row object, so any old row held elsewhere no longer belongs to the list.
     */
    private void populateList(ArrayListObservable<ParameterViewModel> list,
                              Parameter[] parameters,
                              SorParameterProvider parameterProvider) {
        list.clear();
        list.addAll(getListData(parameters, parameterProvider));
    }

    /**
     * For every key the provider supplies the display name, formatted value and unit. Each row
     * gets its own copy of the key and editor pair, so rows never share a Parameter with the
     * source array.
     */
    private List<ParameterViewModel> getListData(Parameter[] parameters, SorParameterProvider parameterProvider) {
        List<ParameterViewModel> list = new ArrayList<>();
        for (Parameter p : parameters) {
            SorParameter param = parameterProvider.getParameter(p.parameter);
            list.add(new ParameterViewModel(param.name,
                    param.value,
                    param.unit,
                    new Parameter(p.parameter, p.editor)));
        }
        return list;
    }

    /**
     * Pairs a provider key with an optional editor. A null editor marks the row read-only and
     * makes EditParameter throw if the row is current.
     */
    private static class Parameter {
        public final SorParameterProvider.Parameter parameter;
        public final ParameterEditor editor;

        private Parameter(SorParameterProvider.Parameter parameter, ParameterEditor editor) {
            this.parameter = parameter;
            this.editor = editor;
        }

        private Parameter(SorParameterProvider.Parameter parameter) {
            this.parameter = parameter;
            this.editor = null;
        }
    }

    /**
     * Called by EditParameter with the current row. Each implementation is responsible for writing
     * the new value to the handle and refreshing that row's Value.
     */
    private interface ParameterEditor {
        void editParameter(ParameterViewModel parameterViewModel);
    }

    /**
     * Inner rather than static so its command and observers can reach the outer Hint observables
     * and currParameterViewModel directly.
     */
    private class ParameterViewModel extends NameValueListItemViewModel {
        public final StringObservable Unit = new StringObservable();
        public final BooleanObservable Editable = new BooleanObservable(false);
        public final Parameter parameter;

        /**
         * Bound to row selection. It makes this row current, which must happen before
         * EditParameter can act on it.
         */
        public final Command UpdateCurrParameterViewModel = new Command() {
            @Override
            public void Invoke(View view, Object... objects) {
                replaceCurrParameterViewModel(ParameterViewModel.this);
            }
        };
        /**
         * Subscribed only while this row is current, so renaming a row that is not selected leaves
         * the hint alone.
         */
        private Observer nameObserver = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> iObservable,
                                          Collection<Object> initiators) {
                HintName.set(Name.get());
            }

        };
        /**
         * Same rule as nameObserver: it pushes this row's Value into HintValue, for example after
         * an editor's onOk refreshes the value.
         */
        private Observer valueObserver = new Observer() {
            @Override
            public void onPropertyChanged(IObservable<?> iObservable,
                                          Collection<Object> initiators) {
                HintValue.set(Value.get());
            }
        };

        /**
         * A null unit is shown as an empty string. Editable starts true exactly when an editor is
         * present.
         */
        public ParameterViewModel(String name, String value, String unit, Parameter p) {
            super(name, value, R.color.list_background_color);
            Unit.set(unit == null ? "" : unit);
            AndroidBindingUtils.setIfDiffers(Editable, p.editor != null);
            parameter = p;
        }

        /**
         * The previous row is unsubscribed first so that at most one row feeds the hints at a
         * time. Selecting the same row again unsubscribes and re-subscribes it, leaving one
         * subscription rather than two. This method is only ever called with vm being this row, so
         * Editable here is the new current row's flag.
         */
        private void replaceCurrParameterViewModel(ParameterViewModel vm) {
            if (currParameterViewModel != null) {
                currParameterViewModel.unsubscribeHintFromThisVM();
            }

            currParameterViewModel = vm;
            HintName.set(currParameterViewModel.Name.get());
            HintValue.set(currParameterViewModel.Value.get());
            AndroidBindingUtils.setIfDiffers(HintEditable, Editable.get());

            currParameterViewModel.subscribeHintToThisVm();
        }

        private void unsubscribeHintFromThisVM() {
            Name.unsubscribe(nameObserver);
            Value.unsubscribe(valueObserver);
        }

        private void subscribeHintToThisVm() {
            Name.subscribe(nameObserver);
            Value.subscribe(valueObserver);
        }
    }

    /**
     * The text dialog is prefilled with the formatted value. On OK the raw text goes to the handle
     * and the document is flagged modified. The row then shows the provider's re-read value rather
     * than the typed text, so it always matches what is stored.
     */
    private class JobIdEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                @Override
                public void onOk(String arg) {
                    SorInfo.setJobId(sorHandle, arg);
                    sorDocument.notifyModified();

                    SorParameter parameter =
                            parameterProvider.getParameter(vm.parameter.parameter);
                    vm.Value.set(parameter.value);
                }
            });
        }
    }

    /**
     * Same write, flag and re-read sequence as JobIdEditor, storing the cable id.
     */
    private class CableIdEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setCableId(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Stores the fiber id through the same text-dialog sequence.
     */
    private class FiberIdEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setFiberId(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Stores the group through the same text-dialog sequence.
     */
    private class GroupEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setGroup(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * The choice list is built in FiberType.values() order, so a list index equals the enum
     * ordinal and onApply can map back with values()[which]. If the stored code maps to the third
     * constant, index 2 is preselected. An unmapped code gives -1.
     */
    private class FiberTypeEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SorInfo.FiberType[] fiberTypes = SorInfo.FiberType.values();
            String[] names = new String[fiberTypes.length];
            for (int i = 0; i < fiberTypes.length; i++) {
                names[i] = fiberTypes[i].getName(activity);
            }

            int fiberTypeCode = SorInfo.getFiberType(sorHandle);
            SorInfo.FiberType fiberType = SorInfo.FiberType.fromCode(fiberTypeCode);

            int currentIndex = fiberType != null ? fiberType.ordinal() : -1;
            SimpleListDialog.show(activity, vm.Name.get(), names, currentIndex,
                    new SimpleListDialog.Callback() {
                        @Override
                        public void onApply(int which) {
                            SorInfo.FiberType ft = SorInfo.FiberType.values()[which];
                            SorInfo.setFiberType(sorHandle, ft.getCode());
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Stores the originating location through the same text-dialog sequence.
     */
    private class OriginatingLocationEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setOriginatingLocation(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Stores the terminating location through the same text-dialog sequence.
     */
    private class TerminatingLocationEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setTerminatingLocation(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Stores the cable code through the same text-dialog sequence.
     */
    private class CableCodeEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setCableCode(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Stores the operator through the same text-dialog sequence.
     */
    private class OperatorEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setOperator(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Stores the comment through the same text-dialog sequence.
     */
    private class CommentEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SimpleTextDialog.show(activity, vm.Name.get(), vm.Value.get(),
                    new SimpleTextDialog.Callback() {
                        @Override
                        public void onOk(String arg) {
                            SorInfo.setComment(sorHandle, arg);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * DecimalDialog receives the current formatted text as its starting value, with null for its
     * third argument. onOk hands over a parsed double, which is stored as the refraction index.
     */
    private class RefractionIndexEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            DecimalDialog.show(activity, vm.Name.get(), null, vm.Value.get(),
                    new DecimalDialog.Callback() {
                        @Override
                        public void onOk(double value) {
                            SorInfo.setRefractionIndex(sorHandle, value);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Same decimal-dialog sequence as RefractionIndexEditor, storing the backscatter coefficient.
     */
    private class BackscatteringCoefficientEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            DecimalDialog.show(activity, vm.Name.get(), null, vm.Value.get(),
                    new DecimalDialog.Callback() {
                        @Override
                        public void onOk(double value) {
                            SorInfo.setBackscatterCoefficient(sorHandle, value);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Does nothing when there are no events. The span end is stored as a count from the last
     * event. With nEvents 5 and spanEnd 1, the end event index is 5 - 1 - 1 = 3. The picker runs
     * from 0 up to that event's geMapIndex().first and starts at the span-begin event's first. The
     * picked number goes straight to setSpanBeginIndex.
     */
    private class SpanBeginEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            int nEvents = SorInfo.getEventsCount(sorHandle);
            if(nEvents == 0) return;
            int spanBegin = SorInfo.getSpanBegin(sorHandle);
            int spanEnd = SorInfo.getSpanEnd(sorHandle);
            int currentSpanEndIndex = nEvents - spanEnd - 1;
            int maxDistToEndEventMm = findEventViewModel(currentSpanEndIndex).geMapIndex().first;
            int currentValue = findEventViewModel(spanBegin).geMapIndex().first;
            SimpleNumberPickerDialog.show(activity, vm.Name.get(), currentValue,
                    0, maxDistToEndEventMm,
                    new SimpleNumberPickerDialog.Callback() {
                        @Override
                        public void onOk(int value) {
                            SorInfo.setSpanBeginIndex(sorHandle, value);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Does nothing when there are no events. The upper bound is the last event's first, minus the
     * span-begin event's first, minus 1 when the begin pair's second is positive. With last 1000,
     * begin 200 and second 3 the bound is 799; with second 0 it is 800. If nEvents is 5, spanEnd
     * is 1 and event 3 has first 900, the picker starts at 100.
     */
    private class SpanEndEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            int nEvents = SorInfo.getEventsCount(sorHandle);
            if(nEvents == 0) return;
            int spanBegin = SorInfo.getSpanBegin(sorHandle);
            int spanEnd = SorInfo.getSpanEnd(sorHandle);
            int lastEventIndex = nEvents - 1;
            int lastEventDist = findEventViewModel(lastEventIndex).geMapIndex().first;
            Pair<Integer, Integer> spanBeginPair = findEventViewModel(spanBegin).geMapIndex();
            boolean beginIsNotLast = spanBeginPair.second > 0;
            int spanBeginIndex = spanBeginPair.first;
            int maxDistanceMm = lastEventDist - spanBeginIndex - (beginIsNotLast ? 1 : 0);
            // the span end is picked as an offset back from the last event
            int currentIndex = nEvents - spanEnd - 1;
            int currentValue = lastEventDist - findEventViewModel(currentIndex).geMapIndex().first;
            SimpleNumberPickerDialog.show(activity, vm.Name.get(), currentValue,
                    0, maxDistanceMm,
                    new SimpleNumberPickerDialog.Callback() {
                        @Override
                        public void onOk(int value) {
                            SorInfo.setSpanEndIndex(sorHandle, value);
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * The list is built and mapped back in PonType.values() order, like FiberTypeEditor. After the
     * PON type is stored, both splitter values are re-read so they reflect the new type. The
     * splitter rows become editable only when list index 1 was picked, and the list is told to
     * redraw.
     */
    private class PonTypeEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SorInfo.PonType[] ponTypes = SorInfo.PonType.values();
            String[] names = new String[ponTypes.length];
            for (int i = 0; i < ponTypes.length; i++) {
                names[i] = ponTypes[i].getName(activity);
            }

            int ponTypeCode = SorInfo.getPonType(sorHandle);
            SorInfo.PonType ponType = SorInfo.PonType.fromCode(ponTypeCode);

            int currentIndex = ponType != null ? ponType.ordinal() : -1;
            SimpleListDialog.show(activity, vm.Name.get(), names, currentIndex,
                    new SimpleListDialog.Callback() {
                        @Override
                        public void onApply(final int which) {
                            SorInfo.PonType ft = SorInfo.PonType.values()[which];
                            SorInfo.setPonType(sorHandle, ft.getCode());
                            sorDocument.notifyModified();

                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);

                            SorParameter firstSplitter = parameterProvider.getParameter(SorParameterProvider.Parameter.FIRST_SPLITTER);
                            SorParameter secondSplitter = parameterProvider.getParameter(SorParameterProvider.Parameter.SECOND_SPLITTER);
                            boolean isSplittersEnable = which == 1;
                            for(InfoPanelViewModel.ParameterViewModel pvm : AnalysisEntries) {
                                SorParameterProvider.Parameter p = pvm.parameter.parameter;
                                if(p.equals(SorParameterProvider.Parameter.FIRST_SPLITTER)) {
                                    pvm.Editable.set(isSplittersEnable);
                                    pvm.Value.set(firstSplitter.value);
                                }
                                if(p.equals(SorParameterProvider.Parameter.SECOND_SPLITTER)) {
                                    pvm.Editable.set(isSplittersEnable);
                                    pvm.Value.set(secondSplitter.value);
                                }
                            }
                            AnalysisEntries.notifyChanged();
                        }
                    });
        }
    }

    /**
     * The stored splitter is located in splitterArray() by equals, and -1 is passed when no entry
     * matches. The callback uses the same array to map the chosen index back, then stores that
     * splitter's input ratio and ratio as the first splitter.
     */
    private class FirstSplitterEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SorInfo.Splitter[] splitters = SorInfo.splitterArray();
            String[] names = new String[splitters.length];
            for (int i = 0; i < splitters.length; i++)
                names[i] = splitters[i].getName(activity);
            int currentIndex = -1;
            SorInfo.Splitter currentSplitter = SorInfo.getFirstSplitter(sorHandle);
            for(int i = 0; i < splitters.length; i++) {
                if (splitters[i].equals(currentSplitter)) {
                    currentIndex = i;
                    break;
                }
            }
            SimpleListDialog.show(activity, vm.Name.get(), names, currentIndex,
                    new SimpleListDialog.Callback() {
                        @Override
                        public void onApply(int which) {
                            SorInfo.Splitter splitterApply = splitters[which];
                            SorInfo.setFirstSplitter(sorHandle,
                                    splitterApply.getSplitterInRatio(),
                                    splitterApply.getSplitterRatio());
                            sorDocument.notifyModified();
                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }

    /**
     * Mirrors FirstSplitterEditor but reads and writes the second splitter.
     */
    private class SecondSplitterEditor implements ParameterEditor {
        @Override
        public void editParameter(final ParameterViewModel vm) {
            SorInfo.Splitter[] splitters = SorInfo.splitterArray();
            String[] names = new String[splitters.length];
            for (int i = 0; i < splitters.length; i++)
                names[i] = splitters[i].getName(activity);
            int currentIndex = -1;
            SorInfo.Splitter currentSplitter = SorInfo.getSecondSplitter(sorHandle);
            for(int i = 0; i < splitters.length; i++) {
                if (splitters[i].equals(currentSplitter)) {
                    currentIndex = i;
                    break;
                }
            }
            SimpleListDialog.show(activity, vm.Name.get(), names, currentIndex,
                    new SimpleListDialog.Callback() {
                        @Override
                        public void onApply(int which) {
                            SorInfo.Splitter splitterApply = splitters[which];
                            SorInfo.setSecondSplitter(sorHandle,
                                    splitterApply.getSplitterInRatio(),
                                    splitterApply.getSplitterRatio());
                            sorDocument.notifyModified();
                            SorParameter parameter =
                                    parameterProvider.getParameter(vm.parameter.parameter);
                            vm.Value.set(parameter.value);
                        }
                    });
        }
    }
}
