/*
 * Builds one labelled, formatted trace parameter for display from an opened SorHandle.
 * getParameter switches on the requested Parameter and reads the raw value through a static
 * SorInfo accessor using the stored handle. It formats that value with the UnitFormatter and
 * attaches a unit name where the value has one. createParameterWithName then resolves the label
 * through the Context. A few cases read shared application state instead: the current document for
 * the file name, and the application's event view model list for span positions.
 */
package com.selnovio.sor;

import android.content.Context;

import com.selnovio.fiberizer.Application;
import com.selnovio.fiberizer.R;
import com.selnovio.fiberizer.document.Document;
import com.selnovio.fiberizer.unit.UnitFormatter;
import com.selnovio.fiberizer.viewmodels.EventViewModel;

/**
 * Holds the handle, context and formatter for the life of the provider; each getParameter call
 * reads from the handle again, so results follow whatever the handle holds at call time.
 */
public class SorParameterProvider {
	private SorHandle sorHandle;
	private Context context;
	private UnitFormatter unitFormatter;

	public SorParameterProvider(SorHandle sorHandle, Context context, UnitFormatter unitFormatter) {
		this.sorHandle = sorHandle;
		this.context = context;
		this.unitFormatter = unitFormatter;
	}

	/**
	 * The id must name a string resource; getString resolves it against the Context at the moment
	 * the parameter is built.
	 */
	private SorParameter createParameterWithName(int paramNameId, String value, String units) {
		String paramName = context.getString(paramNameId);
		return new SorParameter(paramName, value, units);
	}

	public SorParameter getParameter(Parameter p) {
		// These defaults are what is returned when a case never assigns: an empty value with no
		// units.
		String paramValue = "", units = null;
		// Each case sets the label id before any read that can throw, so the unknown fallback
		// below still carries the right label.
		int paramNameId = 0;

		try {
			switch (p) {
				case TRACE_LENGTH:
					paramNameId = R.string.trace_length;
					paramValue = unitFormatter.formatLength(SorInfo.getLength(sorHandle));
					units = unitFormatter.getLengthUnitName();
					break;
				case TRACE_ORL:
					paramNameId = R.string.trace_orl;
					paramValue = unitFormatter.formatLevelDb(SorInfo.getOrl(sorHandle));
					units = unitFormatter.getUnits().getDb();
					break;
				case TRACE_LOSS:
					paramNameId = R.string.trace_loss;
					paramValue = unitFormatter.formatLevelDb(SorInfo.getLoss(sorHandle));
					units = unitFormatter.getUnits().getDb();
					break;
				case FILE_NAME:
					paramNameId = R.string.file_name;
					Document currentSorDocument = Application.current().getDocumentsList().getCurrentDocument();
					// A document whose locator scheme equals this literal gets an empty file name;
					// any other scheme shows the document name without its extension.
					if (!"com-selnovio-measurement".equals(currentSorDocument.getLocator().getScheme())) {
						paramValue = currentSorDocument.getNameWithoutExtension();
					}
					break;
				case DATE:
					paramNameId = R.string.date_time;
					// DATE and DATE_LOCAL read the same SorInfo value and differ only in which
					// formatter method renders it.
					paramValue = unitFormatter.formatDatetimeStringOriginal(SorInfo.getDateTime(sorHandle));
					break;
				case DATE_LOCAL:
					paramNameId = R.string.date_time_local;
					paramValue = unitFormatter.formatDatetime(SorInfo.getDateTime(sorHandle));
					break;
				case JOB:
					paramNameId = R.string.job;
					paramValue = SorInfo.getJobId(sorHandle);
					break;
				case GROUP:
					paramNameId = R.string.trace;
					paramValue = SorInfo.getGroup(sorHandle);
					break;
				case CABLE_ID:
					paramNameId = R.string.cable;
					paramValue = SorInfo.getCableId(sorHandle);
					break;
				case FIBER_ID:
					paramNameId = R.string.fiber;
					paramValue = SorInfo.getFiberId(sorHandle);
					break;
				case FIBER_TYPE: {
					paramNameId = R.string.fiber_type;
					// fromCode returns null for a code it does not map, which is shown as the
					// unknown string; condition, trace type and PON type follow the same pattern.
					SorInfo.FiberType type = SorInfo.FiberType.fromCode(SorInfo.getFiberType(sorHandle));
					paramValue = type != null ? type.getName(context) : context.getString(R.string.unknown);
				}
				break;
				case ORIGINATING_LOCATION:
					paramNameId = R.string.originating_location;
					paramValue = SorInfo.getOriginatingLocation(sorHandle);
					break;
				case TERMINATING_LOCATION:
					paramNameId = R.string.terminating_location;
					paramValue = SorInfo.getTerminatingLocation(sorHandle);
					break;
				case GPS_COORDINATES: {
					paramNameId = R.string.gps;
					float latitude = SorInfo.getGpsLatitudeCoordinate(sorHandle);
					float longitude = SorInfo.getGpsLongitudeCoordinate(sorHandle);
					// A zero in either coordinate leaves the value empty, so 0.0 with 12.5 shows
					// nothing, while 45.5 with 9.25 becomes "45.5/9.25" through float string
					// concatenation.
					if (latitude != 0 && longitude != 0) {
						paramValue = latitude + "/" + longitude;
					}
				}
				break;
				case CONDITION: {
					paramNameId = R.string.condition;
					SorInfo.Condition condition = SorInfo.Condition.fromCode(SorInfo.getCondition(sorHandle));
					paramValue = condition != null ? condition.getName(context) : context.getString(R.string.unknown);
				}
				break;
				case TRACE_TYPE: {
					paramNameId = R.string.trace_type;
					SorInfo.TraceType type = SorInfo.TraceType.fromCode(SorInfo.getTraceType(sorHandle));
					paramValue = type != null ? type.getName(context) : context.getString(R.string.unknown);
				}
				break;
				case CABLE_CODE:
					paramNameId = R.string.cable_code;
					paramValue = SorInfo.getCableCode(sorHandle);
					break;
				case OPERATOR:
					paramNameId = R.string.operator;
					paramValue = SorInfo.getOperator(sorHandle);
					break;
				case COMMENT:
					paramNameId = R.string.comment;
					paramValue = SorInfo.getComment(sorHandle);
					break;
				case SUPPLIER_NAME:
					paramNameId = R.string.supplier_name;
					paramValue = SorInfo.getSupplierName(sorHandle);
					break;
				case OTDR_MAINFRAME_ID:
					paramNameId = R.string.otdr_mainframe_id;
					paramValue = SorInfo.getOtdrMainframeId(sorHandle);
					break;
				case OTDR_MAINFRAME_SN:
					paramNameId = R.string.otdr_mainframe_sn;
					paramValue = SorInfo.getOtdrMainframeSn(sorHandle);
					break;
				case OPTICAL_MODULE_ID:
					paramNameId = R.string.optical_module_id;
					paramValue = SorInfo.getOtdrOpticalModuleId(sorHandle);
					break;
				case OPTICAL_MODULE_SN:
					paramNameId = R.string.optical_module_sn;
					paramValue = SorInfo.getOtdrOpticalModuleSn(sorHandle);
					break;
				case SOFTWARE_REVISION:
					paramNameId = R.string.software_revision;
					paramValue = SorInfo.getSoftwareRevision(sorHandle);
					break;
				case OTHER_INFO:
					paramNameId = R.string.other_info;
					paramValue = SorInfo.getOtherInfo(sorHandle);
					break;
				case ACTUAL_WAVELENGTH:
					paramNameId = R.string.actual_wavelength;
					paramValue = unitFormatter.formatWavelengthNm(SorInfo.getActualWavelength(sorHandle));
					units = unitFormatter.getUnits().getNm();
					break;
				case REFRACTION_INDEX:
					paramNameId = R.string.refraction_index;
					paramValue = unitFormatter.formatRefractionIndex(SorInfo.getRefractionIndex(sorHandle));
					break;
				case DISTANCE_RANGE:
					paramNameId = R.string.distance;
					paramValue = unitFormatter.formatLength(SorInfo.getDistanceRange(sorHandle));
					units = unitFormatter.getLengthUnitName();
					break;
				case SECTION_BEGIN:
					paramNameId = R.string.section_begin;
					paramValue = unitFormatter.formatLength(SorInfo.getSectionBegin(sorHandle));
					units = unitFormatter.getLengthUnitName();
					break;
				case SECTION_END:
					paramNameId = R.string.section_end;
					paramValue = unitFormatter.formatLength(SorInfo.getSectionEnd(sorHandle));
					units = unitFormatter.getLengthUnitName();
					break;
				case RESOLUTION:
					paramNameId = R.string.resolution;
					paramValue = unitFormatter.formatResolution(SorInfo.getResolution(sorHandle));
					units = unitFormatter.getResolutionUnitName();
					break;
				case PULSE_WIDTH:
					paramNameId = R.string.pulse_width;
					paramValue = unitFormatter.formatPulseWidthNs(SorInfo.getPulseWidth(sorHandle));
					units = unitFormatter.getUnits().getNs();
					break;
				case AVERAGING_TIME:
					paramNameId = R.string.averaging_time;
					paramValue = unitFormatter.formatMeasurementTime(SorInfo.getAveragingTime(sorHandle));
					break;
				case NUMBER_OF_AVERAGES:
					paramNameId = R.string.number_of_averages;
					paramValue = Integer.toString(SorInfo.getNumberOfAverages(sorHandle));
					break;
				case BACKSCATTER_COEFFICIENT:
					paramNameId = R.string.backscatter_coefficient;
					paramValue = unitFormatter.formatLevelDb(SorInfo.getBackscatterCoefficient(sorHandle));
					units = unitFormatter.getUnits().getDb();
					break;
				case EVENT_LOSS_THRESHOLD:
					paramNameId = R.string.loss_threshold;
					paramValue = unitFormatter.formatLevelDb(SorInfo.getEventLossThreshold(sorHandle));
					units = unitFormatter.getUnits().getDb();
					break;
				case REFLECTANCE_THRESHOLD:
					paramNameId = R.string.reflectance_threshold;
					paramValue = unitFormatter.formatLevelDb(SorInfo.getReflectanceThreshold(sorHandle));
					units = unitFormatter.getUnits().getDb();
					break;
				case END_OF_FIBER_THRESHOLD:
					paramNameId = R.string.end_of_fiber_threshold;
					paramValue = unitFormatter.formatLevelDb(SorInfo.getEndOfFiberThreshold(sorHandle));
					units = unitFormatter.getUnits().getDb();
					break;
				case SPAN_BEGIN: {
					paramNameId = R.string.span_begin;
					// The stored span begin is matched against event indexes, and the first
					// element of that event's map index pair is shown; if no event matches, the
					// value stays empty.
					EventViewModel eventViewModel = findEventViewModel(SorInfo.getSpanBegin(sorHandle));
					if (eventViewModel != null) {
						paramValue = String.valueOf(eventViewModel.geMapIndex().first);
					}
				}
				break;
				case SPAN_END: {
					paramNameId = R.string.span_end;
					// The span end is a difference of map positions: with 10 events and spanEnd 2,
					// events 9 and 7 are looked up, and map firsts of 15 and 11 give "4".
					int eventsCount = SorInfo.getEventsCount(sorHandle);
					int spanEnd = SorInfo.getSpanEnd(sorHandle);
					EventViewModel eventViewModel = findEventViewModel(eventsCount - 1);
					EventViewModel eventViewModelSpanBlack = findEventViewModel(eventsCount - spanEnd - 1);
					// If either event is missing from the list, the value stays empty rather than
					// showing a partial result.
					if (eventViewModel != null && eventViewModelSpanBlack != null) {
						paramValue = String.valueOf(eventViewModel.geMapIndex().first - eventViewModelSpanBlack.geMapIndex().first);
					}
				}
				break;
				case FIBER_LOSS_THRESHOLD:
					paramNameId = R.string.fiber_loss;
					// This threshold gets no units entry, unlike the dB thresholds above it, so
					// units stays null.
					paramValue = unitFormatter.formatLevelPerLengthDbKm(SorInfo.getFiberLossThreshold(sorHandle));
					break;
				case IS_HIGH_RES:
					paramNameId = R.string.optimal_dz;
					// The boolean is shown as the localized yes or no string.
					paramValue = SorInfo.isOptimalDeadZone(sorHandle) ? context.getString(R.string.yes) : context.getString(R.string.no);
					break;
				case PON_TYPE: {
					paramNameId = R.string.pon_type;
					SorInfo.PonType ponType = SorInfo.PonType.fromCode(SorInfo.getPonType(sorHandle));
					paramValue = ponType != null ? ponType.getName(context) : context.getString(R.string.unknown);
				}
				break;
				case FIRST_SPLITTER:
					paramNameId = R.string.first_splitter;
					paramValue = SorInfo.getFirstSplitter(sorHandle).getName(context);
					break;
				case SECOND_SPLITTER:
					paramNameId = R.string.second_splitter;
					paramValue = SorInfo.getSecondSplitter(sorHandle).getName(context);
					break;
				case DIRECTIONAL: {
					paramNameId = R.string.direction;
					boolean direction = SorInfo.getDirection(sorHandle);
					// true selects the ba string and false selects ab.
					int directionResID = direction ? R.string.ba : R.string.ab;
					paramValue = context.getResources().getString(directionResID);
				}
				break;
				// A constant with no case here throws IllegalArgumentException, which the catch
				// below does not take, so it reaches the caller.
				default:
					throw new IllegalArgumentException("parameter is not supported");
			}
		} catch (IndexOutOfBoundsException e) {
			paramValue = context.getString(R.string.unknown);
			units = null;
		}
		return createParameterWithName(paramNameId, paramValue, units);
	}

	/**
	 * Scans the application's shared event view model list in order and returns the first whose
	 * getIndex equals index, or null for no match or an empty list.
	 */
	private EventViewModel findEventViewModel(int index) {
		for (EventViewModel evm : Application.current().eventViewModelList) {
			if (evm.getIndex() == index) {
				return evm;
			}
		}
		return null;
	}

	/**
	 * Selects which value getParameter builds; each constant needs its own case in that switch.
	 */
	public enum Parameter {
		TRACE_LENGTH,
		TRACE_ORL,
		TRACE_LOSS,
		FILE_NAME,
		DATE,
		DATE_LOCAL,
		JOB,
		GROUP,
		CABLE_ID,
		FIBER_ID,
		TRACE,
		FIBER_TYPE,
		ORIGINATING_LOCATION,
		TERMINATING_LOCATION,
		GPS_COORDINATES,
		CONDITION,
		TRACE_TYPE,
		CABLE_CODE,
		OPERATOR,
		COMMENT,
		SUPPLIER_NAME,
		OTDR_MAINFRAME_ID,
		OTDR_MAINFRAME_SN,
		OPTICAL_MODULE_ID,
		OPTICAL_MODULE_SN,
		SOFTWARE_REVISION,
		OTHER_INFO,
		ACTUAL_WAVELENGTH,
		REFRACTION_INDEX,
		DISTANCE_RANGE,
		SECTION_BEGIN,
		SECTION_END,
		RESOLUTION,
		PULSE_WIDTH,
		AVERAGING_TIME,
		NUMBER_OF_AVERAGES,
		BACKSCATTER_COEFFICIENT,
		EVENT_LOSS_THRESHOLD,
		REFLECTANCE_THRESHOLD,
		END_OF_FIBER_THRESHOLD,
		FIBER_LOSS_THRESHOLD,
		SPAN_BEGIN,
		SPAN_END,
		IS_HIGH_RES,
		PON_TYPE,
		FIRST_SPLITTER,
		SECOND_SPLITTER,
		DIRECTIONAL
	}
}
