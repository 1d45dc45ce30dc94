/*
 * Defines named event channels on the shared EventAggregator singleton, with one nested static
 * class per kind of message. Each class holds a NAME key. Its send method publishes under that key
 * with the sender and a Bundle built from its arguments, or with null when the message carries
 * nothing. Its subscribe and weakSubscribe methods register an EventSubscriber on the same key and
 * return the aggregator's Subscription. Payload keys are constants declared beside each channel,
 * so senders and receivers write and read the Bundle with the same strings. All fields are static
 * final constants, and ShowMessage alone adds a receiving-side helper, which turns its Bundle into
 * a Toast.
 */
package com.selnovio.fiberizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.selnovio.fiberizer.document.DocumentDataOpener;
import com.selnovio.fiberizer.events.EventAggregator;
import com.selnovio.utils.observer.Subscription;

import gueei.binding.labs.EventSubscriber;

import java.util.ArrayList;

/**
 * A holder for nested classes; it has no fields or methods of its own. Most channel keys come from
 * Class.getName, which gives the binary name with a dollar sign, such as
 * com.selnovio.fiberizer.BroadcastCommands$OnPause. Such a value is not a compile-time constant,
 * so it cannot be a switch case label. The last four classes use string literals, which can.
 */
public class BroadcastCommands {
	/**
	 * A signal with no payload: send publishes null as the data, so a subscriber on this key gets
	 * no Bundle to read.
	 */
	public static class UpdateFiberParams {
		/**
		 * NAME is the binary class name, for example
		 * "com.selnovio.fiberizer.BroadcastCommands$UpdateFiberParams". It is the channel key for
		 * send and both subscribe methods. Renaming or moving the class changes the key. All three
		 * methods use the constant, so they stay matched with each other.
		 */
		public static final String NAME = UpdateFiberParams.class.getName();

		/**
		 * The sender object goes to the aggregator unchanged next to the key, so subscribers can
		 * tell who published. Nothing here checks it for null.
		 */
		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		/**
		 * The returned Subscription comes straight from the aggregator for this key, and this
		 * class keeps no reference to it.
		 */
		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		/**
		 * This uses the same key as subscribe and differs only in calling the aggregator's
		 * weakSubscribe. Sends on this channel therefore reach subscribers registered either way.
		 */
		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one Bitmap under the BITMAP key. A receiver reads it with getParcelable(BITMAP),
	 * because createBundle stores it as a Parcelable.
	 */
	public static class ResponsePhoto {
		public static final String BITMAP = "bitmap";
		public static final String NAME = ResponsePhoto.class.getName();

		/**
		 * This is package-private, so only code in this package can build the payload without
		 * publishing it. A null bitmap is stored as null, and the receiver reads null.
		 */
		static Bundle createBundle(Bitmap bitmap) {
			Bundle args = new Bundle();
			args.putParcelable(BITMAP, bitmap);
			return args;
		}

		/**
		 * The Bundle is built before publish, so every send gets a fresh Bundle rather than
		 * sharing one across calls.
		 */
		public static void send(Object sender, Bitmap bitmap) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(bitmap));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Asks for a photo from the source named by Type. The source travels as an int, not as the
	 * enum itself.
	 */
	public static class RequestPhoto {
		public static final String TYPE = "Type";
		public static final String NAME = RequestPhoto.class.getName();

		/**
		 * Stores the ordinal, not the name: CAMERA becomes 0 and GALLERY becomes 1. A receiver
		 * maps it back with Type.values()[i]. A null type throws NullPointerException here, before
		 * anything is published. Unlike most helpers in this class, this one is public.
		 */
		public static Bundle createBundle(Type type) {
			Bundle args = new Bundle();
			args.putInt(TYPE, type.ordinal());
			return args;
		}

		/**
		 * The Bundle comes from the public createBundle, so a payload built by hand with the same
		 * TYPE key and an int looks the same to receivers.
		 */
		public static void send(Object sender, Type type) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(type));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}

		/**
		 * The declaration order is the wire format, because ordinal() is what travels. Reordering
		 * or inserting a constant changes what an int that was already sent means to a receiver.
		 */
		public enum Type {
			CAMERA, GALLERY
		}
	}

	/**
	 * A signal with no payload. It differs from the other two USB attach channels below only by
	 * its key.
	 */
	public static class OpxBoxUsbAttach {
		public static final String NAME = OpxBoxUsbAttach.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Its key is the binary name ending in $PowerMeterUsbAttach, so it
	 * stays separate from the OPX box and scope channels.
	 */
	public static class PowerMeterUsbAttach {
		public static final String NAME = PowerMeterUsbAttach.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload, on its own key ending in $ScopeUsbAttach.
	 */
	public static class ScopeUsbAttach {
		public static final String NAME = ScopeUsbAttach.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A pause signal with null data. It is a separate channel from OnResume, so code that needs
	 * both must subscribe twice.
	 */
	public static class OnPause {
		public static final String NAME = OnPause.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A resume signal with null data, published under the key ending in $OnResume.
	 */
	public static class OnResume {
		public static final String NAME = OnResume.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Any detail a subscriber needs about the layout type has to come
	 * from elsewhere, because send passes null.
	 */
	public static class RestartAppChangedLayoutType {
		public static final String NAME = RestartAppChangedLayoutType.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Subscribers get only the sender and the key.
	 */
	public static class MeasurementUpdateControl {
		public static final String NAME = MeasurementUpdateControl.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. It is separate from CreateFilePowerMeter, which carries the file
	 * name itself.
	 */
	public static class SaveFilePrefixPowerMeter {
		public static final String NAME = SaveFilePrefixPowerMeter.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a file name and a serial number under two String keys.
	 */
	public static class CreateFilePowerMeter {
		public static final String FILE_NAME = "fileName";
		public static final String SERIAL_NUMBER = "serialNumber";
		public static final String NAME = CreateFilePowerMeter.class.getName();

		/**
		 * Either string may be null. The Bundle keeps the null, and getString on the receiver then
		 * returns null.
		 */
		static Bundle createBundle(String fileName, String serialNumber) {
			Bundle args = new Bundle();
			args.putString(FILE_NAME, fileName);
			args.putString(SERIAL_NUMBER, serialNumber);
			return args;
		}

		/**
		 * Both arguments are Strings in the order fileName, serialNumber. A call that swaps them
		 * still compiles, and receivers would read the values under the wrong keys.
		 */
		public static void send(Object sender, String fileName, String serialNumber) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(fileName, serialNumber));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Nothing about which file is sent along with it.
	 */
	public static class OpenFilePowerMeter {
		public static final String NAME = OpenFilePowerMeter.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one String under the RESULTS key. The argument named model is what gets stored
	 * there.
	 */
	public static class PowermeterDownloadResults {
		public static final String RESULTS = "results";
		public static final String NAME = PowermeterDownloadResults.class.getName();

		/**
		 * A receiver reads the value back with getString(RESULTS). A null model is stored as null.
		 */
		static Bundle createBundle(String model) {
			Bundle args = new Bundle();
			args.putString(RESULTS, model);
			return args;
		}

		public static void send(Object sender, String model) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(model));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. The reference level itself travels on UpdateResultOpm under
	 * REF_LEVEL, not here.
	 */
	public static class SetRefLevel {
		public static final String NAME = SetRefLevel.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a display update: two texts, an int color, and the reference level as text.
	 */
	public static class UpdateResultOpm {
		public static final String MAIN_INFO = "main_info";
		public static final String MAIN_INFO_COLOR = "main_info_color";
		public static final String EXTRA_INFO = "extra_info";
		public static final String REF_LEVEL = "ref_level";
		public static final String NAME = UpdateResultOpm.class.getName();

		/**
		 * Four values go under four keys. main_info and refLevel are both Strings, so their order
		 * at the call site matters and is checked by nothing but review.
		 */
		static Bundle createBundle(String main_info, int color, String extra_info, String refLevel) {
			Bundle args = new Bundle();
			args.putString(MAIN_INFO, main_info);
			args.putInt(MAIN_INFO_COLOR, color);
			args.putString(EXTRA_INFO, extra_info);
			args.putString(REF_LEVEL, refLevel);
			return args;
		}

		/**
		 * The arguments are passed to createBundle in the same order, so the key each value lands
		 * under is fixed by position.
		 */
		public static void send(Object sender, String main_info, int color, String extra_info, String refLevel) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(main_info, color, extra_info, refLevel));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one saved reading, with all three values stored as Strings rather than numbers.
	 */
	public static class SaveDataOpm {
		public static final String DBM = "dBm";
		public static final String INSERTION_LOSS = "insertion_loss";
		public static final String WAVELENGTH = "wavelength";
		public static final String NAME = SaveDataOpm.class.getName();

		/**
		 * This writes wavelength, insertionLoss and dBm. A receiver has to parse any of them it
		 * needs as numbers, and parsing fails if a sender passes text that is not numeric.
		 */
		static Bundle createBundle(String wavelength, String insertionLoss, String dBm) {
			Bundle args = new Bundle();
			args.putString(WAVELENGTH, wavelength);
			args.putString(INSERTION_LOSS, insertionLoss);
			args.putString(DBM, dBm);

			return args;
		}

		/**
		 * The order is wavelength, insertionLoss, dBm. Because all three are Strings, swapping two
		 * arguments compiles and silently stores each value under the wrong key.
		 */
		public static void send(Object sender, String wavelength, String insertionLoss, String dBm) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(wavelength, insertionLoss, dBm));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a mode position as an int under the key text "position". SwitchWiveLengthOpm uses
	 * the same key text, and the two stay apart only because their NAME values differ.
	 */
	public static class SwitchModeOpm {
		public static final String POSITION = "position";
		public static final String NAME = SwitchModeOpm.class.getName();

		/**
		 * The position is stored as given, with no range check here.
		 */
		static Bundle createBundle(int position) {
			Bundle args = new Bundle();
			args.putInt(POSITION, position);
			return args;
		}

		/**
		 * newPositionPower is what goes under POSITION, so a receiver reads it with
		 * getInt(POSITION).
		 */
		public static void send(Object sender, int newPositionPower) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(newPositionPower));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a wavelength position as an int under "position". The key text matches
	 * SwitchModeOpm, but the channel is different.
	 */
	public static class SwitchWiveLengthOpm {
		public static final String POSITION = "position";
		public static final String NAME = SwitchWiveLengthOpm.class.getName();

		static Bundle createBundle(int position) {
			Bundle args = new Bundle();
			args.putInt(POSITION, position);
			return args;
		}

		/**
		 * newPositionWaveLength is stored unchanged, so a receiver treats it as an index into
		 * whatever wavelength list it keeps.
		 */
		public static void send(Object sender, int newPositionWaveLength) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(newPositionWaveLength));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Selects a report model by int index under POSITION_MODEL.
	 */
	public static class ChangeReportModel {
		public static final String POSITION_MODEL = "position_model";

		/**
		 * These are the index values senders are meant to pass: MEASUREMENT is 0, SCOPE is 1 and
		 * OPM is 2.
		 */
		public static final int MEASUREMENT = 0;
		public static final int SCOPE = 1;
		public static final int OPM = 2;

		public static final String NAME = ChangeReportModel.class.getName();


		/**
		 * The index is written as is. Nothing here limits it to the three constants above, so 3 or
		 * -1 would reach subscribers unchanged.
		 */
		static Bundle createBundle(int index) {
			Bundle args = new Bundle();
			args.putInt(POSITION_MODEL, index);
			return args;
		}

		/**
		 * A caller should pass one of MEASUREMENT, SCOPE or OPM rather than a bare number, so the
		 * value keeps matching these constants if they change.
		 */
		public static void send(Object sender, int index) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(index));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Subscribers get no range or trace id, only the key and the sender.
	 */
	public static class ClearTraceView {
		public static final String NAME = ClearTraceView.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a byte array plus an int position under BYTES and POSITION.
	 */
	public static class ShowMeasureStep {
		public static final String BYTES = "bytes";
		public static final String POSITION = "position";
		public static final String NAME = ShowMeasureStep.class.getName();

		/**
		 * A receiver reads the array with getByteArray(BYTES), which returns null if data was null
		 * here.
		 */
		static Bundle createBundle(byte[] data, int item) {
			Bundle args = new Bundle();
			args.putByteArray(BYTES, data);
			args.putInt(POSITION, item);
			return args;
		}

		/**
		 * data and item go straight into createBundle, so the array length and the meaning of item
		 * are left to the sender and receiver.
		 */
		public static void send(Object sender, byte[] data, int item) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(data, item));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload that marks a stop. It is separate from the progress channels below,
	 * which carry flags.
	 */
	public static class MeasureStop {
		public static final String NAME = MeasureStop.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a stop flag and a title under IS_STOP and TITLE.
	 */
	public static class ProgressMeasurementLive {
		public static final String IS_STOP = "isStop";
		public static final String TITLE = "title";
		public static final String NAME = ProgressMeasurementLive.class.getName();

		/**
		 * isStop is a boolean. A receiver using getBoolean(IS_STOP) gets false when the key is
		 * missing, which here cannot happen, since the flag is always written.
		 */
		static Bundle createBundle(boolean isStop, String title) {
			Bundle args = new Bundle();
			args.putBoolean(IS_STOP, isStop);
			args.putString(TITLE, title);
			return args;
		}

		public static void send(Object sender, boolean isStop, String title) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(isStop, title));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one wavelength as a String under WAVELENGTH. The key text matches SaveDataOpm, but
	 * the channels are separate.
	 */
	public static class SetWavelengthMeasurementOls {
		public static final String WAVELENGTH = "wavelength";
		public static final String NAME = SetWavelengthMeasurementOls.class.getName();

		/**
		 * A null wavelength is stored as null, and getString returns it as null.
		 */
		static Bundle createBundle(String wavelength) {
			Bundle args = new Bundle();
			args.putString(WAVELENGTH, wavelength);
			return args;
		}

		public static void send(Object sender, String wavelength) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(wavelength));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one progress flag under IS_PROGRESS.
	 */
	public static class ProgressMeasurementOls {
		public static final String IS_PROGRESS = "isProgress";
		public static final String NAME = ProgressMeasurementOls.class.getName();

		/**
		 * The flag alone is written, with no position or name. ProgressMeasurement below carries
		 * those too.
		 */
		static Bundle createBundle(boolean isProgress) {
			Bundle args = new Bundle();
			args.putBoolean(IS_PROGRESS, isProgress);
			return args;
		}

		/**
		 * Each call publishes a new Bundle holding only the flag passed in.
		 */
		public static void send(Object sender, boolean isProgress) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(isProgress));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a progress flag, an int position and a wave name. IS_PROGRESS has the same text as
	 * in ProgressMeasurementOls, but the channel key differs.
	 */
	public static class ProgressMeasurement {
		public static final String IS_PROGRESS = "isProgress";
		public static final String POSITION = "position";
		public static final String NAME_WAVE = "nameWave";
		public static final String NAME = ProgressMeasurement.class.getName();

		/**
		 * Three keys are written: IS_PROGRESS as a boolean, POSITION as an int and NAME_WAVE as a
		 * String.
		 */
		static Bundle createBundle(boolean isProgress, int item, String nameWave) {
			Bundle args = new Bundle();
			args.putBoolean(IS_PROGRESS, isProgress);
			args.putInt(POSITION, item);
			args.putString(NAME_WAVE, nameWave);

			return args;
		}

		/**
		 * item is what lands under POSITION, so a receiver reads getInt(POSITION) to get it.
		 */
		public static void send(Object sender, boolean isProgress, int item, String nameWave) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(isProgress, item, nameWave));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one connection flag under IS_CONNECT.
	 */
	public static class ConnectRserver {
		public static final String IS_CONNECT = "isConnect";
		public static final String NAME = ConnectRserver.class.getName();

		/**
		 * A true or false value is stored, and receivers read it with getBoolean(IS_CONNECT).
		 */
		static Bundle createBundle(boolean isConnect) {
			Bundle args = new Bundle();
			args.putBoolean(IS_CONNECT, isConnect);
			return args;
		}

		public static void send(Object sender, boolean isConnect) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(isConnect));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Subscribers have to look up any file system state themselves.
	 */
	public static class ReplaceFileSystem {
		public static final String NAME = ReplaceFileSystem.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Which document to show is not part of the message.
	 */
	public static class ShowMeasurementSorDocument {
		public static final String NAME = ShowMeasurementSorDocument.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries an int under "typeStartMeasurement". NewStartMeasurement uses the same key text, so
	 * the two differ only by channel.
	 */
	public static class ResolutionStartMeasurement {
		public static final String TYPE_START = "typeStartMeasurement";
		public static final String NAME = ResolutionStartMeasurement.class.getName();

		/**
		 * typeStart is stored as given. Neither this class nor NewStartMeasurement declares the
		 * values it may take.
		 */
		static Bundle createBundle(int typeStart) {
			Bundle args = new Bundle();
			args.putInt(TYPE_START, typeStart);
			return args;
		}

		public static void send(Object sender, int typeStart) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(typeStart));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries the same int key as ResolutionStartMeasurement, but on its own NAME, so subscribers
	 * of one do not hear the other.
	 */
	public static class NewStartMeasurement {
		public static final String TYPE_START = "typeStartMeasurement";
		public static final String NAME = NewStartMeasurement.class.getName();

		/**
		 * This matches ResolutionStartMeasurement.createBundle line for line, so a receiver can
		 * read either channel's Bundle with TYPE_START.
		 */
		static Bundle createBundle(int typeStart) {
			Bundle args = new Bundle();
			args.putInt(TYPE_START, typeStart);
			return args;
		}

		public static void send(Object sender, int typeStart) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(typeStart));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Subscribers have to fetch the changed data themselves.
	 */
	public static class MeasurementDataChange {
		public static final String NAME = MeasurementDataChange.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. The new engine state is not carried, only the notice that it
	 * changed.
	 */
	public static class OtdrMeasEngineStateChanged {
		public static final String NAME = OtdrMeasEngineStateChanged.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one URL under URL_PARAMETER, whose text is "Url". Many classes below use the same
	 * key text on their own channels.
	 */
	public static class ShowNodeForUrl {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = ShowNodeForUrl.class.getName();

		/**
		 * This is private, so the Bundle can only be built through send.
		 */
		private static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. The node that was added is not identified.
	 */
	public static class NewNodeWasAddedToFilesystem {
		public static final String NAME = NewNodeWasAddedToFilesystem.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * The second of a request-and-confirm pair with ReportItemRemovingRequested. Both carry the
	 * item's URL under "Url".
	 */
	public static class ReportItemWasRemoved {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = ReportItemWasRemoved.class.getName();

		/**
		 * Private, so this channel's payload is built only inside send.
		 */
		private static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * The request half of the removal pair. Its key differs from ReportItemWasRemoved, so requests
	 * and confirmations never share subscribers.
	 */
	public static class ReportItemRemovingRequested {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = ReportItemRemovingRequested.class.getName();

		/**
		 * A null url is stored as null, and the receiver reads null from getString(URL_PARAMETER).
		 */
		private static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * The confirmation half of the adding pair with ReportItemAddingRequested, keyed by the URL
	 * under "Url".
	 */
	public static class ReportItemWasAdded {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = ReportItemWasAdded.class.getName();

		/**
		 * This builds the same Bundle as the removal channels, with only the channel key telling
		 * them apart.
		 */
		private static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * The request half of the adding pair. Subscribers of ReportItemWasAdded do not receive it.
	 */
	public static class ReportItemAddingRequested {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = ReportItemAddingRequested.class.getName();

		/**
		 * Private, like the other URL helpers in the report item channels.
		 */
		private static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a page URL under "Url". What opens it is up to the subscriber.
	 */
	public static class ShowWebPage {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = ShowWebPage.class.getName();

		/**
		 * The url is stored as given, and nothing here parses or checks it.
		 */
		private static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a user message, either as a string resource id or as plain text, together with a
	 * Duration. Receivers turn it into a Toast with showMessageUsingToast.
	 */
	public static class ShowMessage {
		public static final String NAME = ShowMessage.class.getName();

		/**
		 * These keys are package-private, so code outside this package cannot read the Bundle by
		 * key and goes through showMessageUsingToast.
		 */
		static final String MESSAGE_ID_PARAMETER = "MessageID";
		static final String MESSAGE_PARAMETER = "Message";
		static final String DURATION_PARAMETER = "Duration";

		/**
		 * Short maps to Toast.LENGTH_SHORT. Long, and a missing or null value, map to LENGTH_LONG
		 * in showMessageUsingToast.
		 */
		public enum Duration {
			Short, Long
		}

		/**
		 * Only values that are set get written. An id of 0 and a null message are left out, so the
		 * receiver knows which one to use. showMessageUsingToast checks the id first.
		 */
		private static Bundle createBundle(int messageId, String message, Duration duration) {
			Bundle args = new Bundle();
			if (messageId != 0) {
				args.putInt(MESSAGE_ID_PARAMETER, messageId);
			}
			if (message != null) {
				args.putString(MESSAGE_PARAMETER, message);
			}
			// Enum types are Serializable, so a Duration fits here. A null duration is still
			// written, as null.
			args.putSerializable(DURATION_PARAMETER, duration);
			return args;
		}

		/**
		 * This is the resource id variant. Passing 0 leaves the Bundle without any text, and
		 * showMessageUsingToast then throws.
		 */
		public static void send(Object sender, int messageId, Duration duration) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(messageId, null, duration));
		}

		/**
		 * This is the plain text variant, and it passes 0 as the id so that only the string is
		 * written. A null message leaves the Bundle without any text.
		 */
		public static void send(Object sender, String message, Duration duration) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(0, message, duration));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}

		/**
		 * This is the receiving side: a subscriber passes in the Bundle it got. The text is
		 * resolved here, so a resource id is looked up in the receiver's Context, not the
		 * sender's. A null args throws NullPointerException.
		 */
		public static void showMessageUsingToast(Context context, Bundle args) {
			// A missing MessageID reads as 0, the same value createBundle leaves out, so 0 means
			// use the plain string.
			int messageId = args.getInt(MESSAGE_ID_PARAMETER, 0);
			String message;
			if (messageId != 0) {
				// A non-zero id is taken as a string resource. getString throws
				// Resources.NotFoundException if no such resource exists.
				message = context.getString(messageId);
			} else {
				message = args.getString(MESSAGE_PARAMETER);
			}
			// This is reached when neither field was written, for example by send(sender, 0,
			// Duration.Short) or send(sender, (String) null, Duration.Long).
			if (message == null) {
				throw new IllegalStateException("BroadcastCommands.ShowMessage should have messageId or message inside of it...");
			}
			// getSerializable returns null for a missing key, and a null fails the Short
			// comparison below, so the Toast uses LENGTH_LONG.
			Duration duration = (Duration) args.getSerializable(DURATION_PARAMETER);
			// Toast.makeText needs a thread with a Looper, so this must run on the main thread or
			// another Looper thread.
			Toast.makeText(context, message, duration == Duration.Short ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A signal with no payload. The panel state to apply is not carried.
	 */
	public static class SetGeneralFailEventsPanel {
		public static final String NAME = SetGeneralFailEventsPanel.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Subscribers replace the event panel from their own state.
	 */
	public static class ReplaceEventPanel {
		public static final String NAME = ReplaceEventPanel.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one event index under "EventIndex". ShowEvent uses "Index" instead, so a receiver
	 * must read each with its own constant.
	 */
	public static class CheckedEventInPanel {
		public static final String EVENT_INDEX_PARAMETER = "EventIndex";
		public static final String NAME = CheckedEventInPanel.class.getName();

		/**
		 * This builds the Bundle inline, without a createBundle helper. eventIndex is stored
		 * unchecked, so a negative value reaches subscribers as is.
		 */
		public static void send(Object sender, int eventIndex) {
			Bundle data = new Bundle();
			data.putInt(EVENT_INDEX_PARAMETER, eventIndex);

			EventAggregator.getInstance().publish(NAME, sender, data);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries five marker positions in kilometres. The key texts drop the Km that the constant
	 * names carry, so LEFT_ARM_OUTER_KM_PARAMETER is "LeftArmOuter".
	 */
	public static class EventMoved {
		public static final String LEFT_ARM_OUTER_KM_PARAMETER = "LeftArmOuter";
		public static final String LEFT_ARM_INNER_KM_PARAMETER = "LeftArmInner";
		public static final String CENTER_KM_PARAMETER = "Center";
		public static final String RIGHT_ARM_INNER_KM_PARAMETER = "RightArmInner";
		public static final String RIGHT_ARM_OUTER_KM_PARAMETER = "RightArmOuter";
		public static final String NAME = EventMoved.class.getName();

		/**
		 * The parameters run from the outer left arm through the center to the outer right arm,
		 * and each goes under its own key. Because all five are floats, swapping two arguments
		 * compiles and moves the markers without any error.
		 */
		public static void send(Object sender,
				float leftArmOuterKm,
				float leftArmInnerKm,
				float centerKm,
				float rightArmInnerKm,
				float rightArmOuterKm) {
			// The Bundle is built inline. A receiver reads each position with getFloat, which
			// would give 0.0 for a key that was not written.
			Bundle data = new Bundle();
			data.putFloat(LEFT_ARM_OUTER_KM_PARAMETER, leftArmOuterKm);
			data.putFloat(LEFT_ARM_INNER_KM_PARAMETER, leftArmInnerKm);
			data.putFloat(CENTER_KM_PARAMETER, centerKm);
			data.putFloat(RIGHT_ARM_INNER_KM_PARAMETER, rightArmInnerKm);
			data.putFloat(RIGHT_ARM_OUTER_KM_PARAMETER, rightArmOuterKm);

			EventAggregator.getInstance().publish(NAME, sender, data);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload that closes an editing session. EventEditingStarted opens one.
	 */
	public static class EventEditingFinished {
		public static final String NAME = EventEditingFinished.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. The new marker layout is not carried.
	 */
	public static class ChangeEventMarkers {
		public static final String NAME = ChangeEventMarkers.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload, separate from ShowFiveMarkers and HideMarkers. Each marker mode
	 * has its own key.
	 */
	public static class ShowTwoMarkers {
		public static final String NAME = ShowTwoMarkers.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. The five positions themselves travel on EventMoved.
	 */
	public static class ShowFiveMarkers {
		public static final String NAME = ShowFiveMarkers.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload that starts an editing session, paired with EventEditingFinished.
	 */
	public static class EventEditingStarted {
		public static final String NAME = EventEditingStarted.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries only the scheme under "Scheme", the same key text that LogInToService uses.
	 */
	public static class LogOutFromService {
		public static final String SCHEME_PARAMETER = "Scheme";
		public static final String NAME = LogOutFromService.class.getName();

		/**
		 * A null scheme is stored as null, and receivers read it with getString(SCHEME_PARAMETER).
		 */
		private static Bundle createBundle(String scheme) {
			Bundle args = new Bundle();
			args.putString(SCHEME_PARAMETER, scheme);
			return args;
		}

		public static void send(Object sender, String scheme) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(scheme));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a scheme, a login and a password, all as plain Strings in one Bundle.
	 */
	public static class LogInToService {
		public static final String SCHEME_PARAMETER = "Scheme";
		public static final String LOGIN_PARAMETER = "Login";
		public static final String PASSWORD_PARAMETER = "Password";
		public static final String NAME = LogInToService.class.getName();

		/**
		 * All three Strings are written unchanged under their keys, and none is checked for null
		 * or emptiness here.
		 */
		private static Bundle createBundle(String scheme, String login, String password) {
			Bundle args = new Bundle();
			args.putString(SCHEME_PARAMETER, scheme);
			args.putString(LOGIN_PARAMETER, login);
			args.putString(PASSWORD_PARAMETER, password);
			return args;
		}

		/**
		 * The order is scheme, login, password. Because all three are Strings, swapping arguments
		 * compiles and stores the values under the wrong keys.
		 */
		public static void send(Object sender, String scheme, String login, String password) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(scheme, login, password));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload that is separate from ShowTwoMarkers and ShowFiveMarkers.
	 */
	public static class HideMarkers {
		public static final String NAME = HideMarkers.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries one event index under "Index". The key text differs from CheckedEventInPanel's
	 * "EventIndex".
	 */
	public static class ShowEvent {
		public static final String INDEX_PARAMETER = "Index";
		public static final String NAME = ShowEvent.class.getName();

		/**
		 * The index is stored as given, and a receiver should check it against its own event list.
		 */
		static Bundle createBundle(int index) {
			Bundle args = new Bundle();
			args.putInt(INDEX_PARAMETER, index);
			return args;
		}

		public static void send(Object sender, int index) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(index));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. The target location is not carried, so subscribers have to obtain
	 * it themselves.
	 */
	public static class SaveAsCurrentDocument {
		public static final String NAME = SaveAsCurrentDocument.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}
	/**
	 * A signal with no payload, on a different key from SaveAsCurrentDocument.
	 */
	public static class SaveCurrentDocument {
		public static final String NAME = SaveCurrentDocument.class.getName();

		public static void send(Object sender) {
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a URL under "Url". The key text is shared with several file channels below.
	 */
	public static class VeexFileSwitch {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = VeexFileSwitch.class.getName();

		/**
		 * This is package-private, unlike the private URL helpers used by the report item channels
		 * above.
		 */
		static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}
	/**
	 * Carries a URL under "Url", on its own key ending in $VeexFileChecked.
	 */
	public static class VeexFileChecked {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = VeexFileChecked.class.getName();

		static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}
	/**
	 * Carries a URL under "Url". A single channel covers both outcomes, because the Bundle holds
	 * no flag saying which one happened.
	 */
	public static class FileCommitedOrReverted {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = FileCommitedOrReverted.class.getName();

		static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}
	/**
	 * Carries a name under NAME_PARAMETER, whose text is "Name". Don't confuse it with NAME, the
	 * channel key.
	 */
	public static class FileNameModified {
		public static final String NAME_PARAMETER = "Name";
		public static final String NAME = FileNameModified.class.getName();

		/**
		 * The name is written as given. A receiver reads it with getString(NAME_PARAMETER), not
		 * with NAME.
		 */
		static Bundle createBundle(String name) {
			Bundle args = new Bundle();
			args.putString(NAME_PARAMETER, name);
			return args;
		}

		public static void send(Object sender, String name) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(name));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}
	/**
	 * Carries the modified file's URL under "Url", separate from FileNameModified, which carries a
	 * name.
	 */
	public static class FileModified {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = FileModified.class.getName();

		static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}
	/**
	 * Carries the accepted file's URL under "Url", on its own key.
	 */
	public static class FileAccepted {
		public static final String URL_PARAMETER = "Url";
		public static final String NAME = FileAccepted.class.getName();

		static Bundle createBundle(String url) {
			Bundle args = new Bundle();
			args.putString(URL_PARAMETER, url);
			return args;
		}

		public static void send(Object sender, String url) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(url));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * Carries a list of DocumentDataOpener items and the index of the selected one.
	 */
	public static class FileReaded {
		/**
		 * This is the index used when a caller gives no selection, and it points at the first
		 * opener in the list.
		 */
		private static final int DEFAULT_SELECTED_SOR_FILE = 0;
		public static final String DOCUMENT_DATA_OPENER = "DocumentDataOpener";
		public static final String SELECTED_FILE = "SelectedFile";
		public static final String NAME = FileReaded.class.getName();

		/**
		 * putParcelableArrayList requires Parcelable elements, so DocumentDataOpener must
		 * implement Parcelable for this to compile.
		 */
		static Bundle createBundle(ArrayList<DocumentDataOpener> arrayList, int selectedFile) {
			Bundle args = new Bundle();
			args.putParcelableArrayList(DOCUMENT_DATA_OPENER, arrayList);
			args.putInt(SELECTED_FILE, selectedFile);
			return args;
		}

		/**
		 * selectedFile is stored as given. Callers should keep it within the bounds of arrayList,
		 * because nothing checks it on this side.
		 */
		public static void send(Object sender, ArrayList<DocumentDataOpener> arrayList, int selectedFile) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(arrayList, selectedFile));
		}

		/**
		 * This wraps one opener in a new single-item list, so index 0 selects exactly that opener.
		 */
		public static void send(Object sender, DocumentDataOpener dataOpener) {
			ArrayList<DocumentDataOpener> arrayList = new ArrayList<DocumentDataOpener>();
			arrayList.add(dataOpener);
			EventAggregator.getInstance().publish(NAME, sender, createBundle(arrayList, DEFAULT_SELECTED_SOR_FILE));
		}

		/**
		 * An empty list still carries index 0, which points past its end.
		 */
		public static void send(Object sender, ArrayList<DocumentDataOpener> arrayList) {
			EventAggregator.getInstance().publish(NAME, sender, createBundle(arrayList, DEFAULT_SELECTED_SOR_FILE));
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * A signal with no payload. Which item's settings to show is not carried.
	 */
	public static class ShowItemSettings {
		public static final String NAME = ShowItemSettings.class.getName();

		public static void send(Object sender){
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber) {
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}


	/**
	 * The key is the literal text as written, with a lowercase "cloud", not the class name.
	 * Senders and subscribers must both use this constant for the key to match.
	 */
	public static class SaveAsToTempAndCopyToCloud{
		/**
		 * Being a literal, this is a compile-time constant, so it is inlined into callers and can
		 * be a switch case label, unlike the getName keys.
		 */
		public static final String NAME = "SaveAsToTempAndCopyTocloud";

		public static void send(Object sender){
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * The key is the plain literal "ShowInfoPanel", not a binary class name. Renaming this class
	 * leaves the channel key unchanged.
	 */
	public static class ShowInfoPanel{
		public static final String NAME = "ShowInfoPanel";
		public static void send(Object sender){
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * The key is the literal "ShowEventsPanel". Like the other literal keys, it has no package
	 * prefix, so any other publisher using the same text would share the channel.
	 */
	public static class ShowEventsPanel{
		public static final String NAME = "ShowEventsPanel";
		public static void send(Object sender){
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

	/**
	 * The key is the literal "GoBack", with no payload. The key does not change if the class is
	 * renamed or moved.
	 */
	public static class GoBack{
		public static final String NAME = "GoBack";
		public static void send(Object sender){
			EventAggregator.getInstance().publish(NAME, sender, null);
		}

		public static Subscription subscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().subscribe(NAME, subscriber);
		}

		public static Subscription weakSubscribe(EventSubscriber subscriber){
			return EventAggregator.getInstance().weakSubscribe(NAME, subscriber);
		}
	}

}
