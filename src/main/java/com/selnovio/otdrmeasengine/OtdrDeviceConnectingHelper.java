/*
 * Makes one OTDR connection attempt through OtdrMeasEngine over TCP, Bluetooth or USB, with all
 * three routed through a shared connect routine. When logOnFail is set, it clears logcat and turns
 * on BluetoothPort verbose logging beforehand. A null result is treated as failure: the engine's
 * recent log is written to logcat and, with logOnFail, the user is offered the logcat by email.
 * Verbose logging is switched off after each attempt.
 */
package com.selnovio.otdrmeasengine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.selnovio.fiberizer.R;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.debug.EmailUtils;
import com.selnovio.utils.debug.LogcatUtils;

import java.io.IOException;

public class OtdrDeviceConnectingHelper
{
	/**
	 * Number of characters taken from the end of the engine log after a failed connect.
	 */
	private static final int REFLECT_LOG_LENGTH_TO_OUTPUT = 2*1000; // symbols

	private final Context context;

	private boolean logOnFail;

	/**
	 * @throws IllegalArgumentException  - if context is null
	 */
	public OtdrDeviceConnectingHelper( Context givenContext )
	{
		ExceptionsUtils.throwIfArgumentIsNull( givenContext, "context" );
		context = givenContext;
	}

	public boolean getLogOnFail()
	{
		return logOnFail;
	}

	public void setLogOnFail( boolean newLogOnFail )
	{
		logOnFail = newLogOnFail;
	}

	/**
	 * @return null when has failed
	 */
	public String connectByTcp( final String address, final int port, final String iniDir )
	{
		ExceptionsUtils.throwIfArgumentIsNull( address, "address" );

		return connect( new Connectable()
		{
			public String connect()
			{
				return OtdrMeasEngine.connectOtdrByTcp( address, port, iniDir );
			}
		} );
	}

	/**
	 * @return null when has failed
	 */
	public String connectByBluetooth( final String address )
	{
		ExceptionsUtils.throwIfArgumentIsNull( address, "address" );

		return connect( new Connectable()
		{
			public String connect()
			{
				return OtdrMeasEngine.connectOtdrByBluetooth( address );
			}
		} );
	}

	/**
	 * @return null when has failed
	 */
	public String connectByUsb( final String eccDeviceName )
	{
		return connect( new Connectable()
		{
			public String connect()
			{
				return OtdrMeasEngine.connectOtdrByUsb( eccDeviceName );
			}
		} );
	}

	private interface Connectable
	{
		String connect();
	};

	private String connect( Connectable connectable )
	{
		if ( logOnFail )
		{
			// Logcat is cleared first so a log sent after a failure covers only this attempt.
			clearSystemLog();
			Log.v( "Fiberizer", "OTDR connection log starting point" );
			BluetoothPort.enableVerboseLogging();
		}

		String result = connectable.connect();

		if ( result == null )
		{
			Log.e( "Fiberizer", "Failed to connect to OTDR" );
			Log.v( "Fiberizer", OtdrMeasEngine.getLatestLog( REFLECT_LOG_LENGTH_TO_OUTPUT ));
			if ( logOnFail )
			{
				getSystemLog();
			}
		}

		// Runs on success and on failure alike. The flag is static, so this affects every
		// BluetoothPort.
		BluetoothPort.disableVerboseLogging();
		return result;
	}

	private void clearSystemLog()
	{
		LogcatUtils.tryClearLogcat();
	}

	private void getSystemLog()
	{
		String logcat = null;
		try
		{
			logcat = LogcatUtils.getLogcat();

			EmailUtils.askUserToSendEmailWithZippedString(
				context,
				"Fiberizer log",
				"logcat",
				logcat
				);
		}
		catch ( IOException e )
		{
			// A null logcat means reading the log threw; otherwise the send step failed. The
			// string resource is formatted with the exception message.
			final String message = context.getResources().getString(
				logcat == null ?
					R.string.failed_to_obtain_system_log :
					R.string.failed_to_send_system_log );
			final IOException error = e;

			( (Activity)context ).runOnUiThread( new Runnable()
			{
				public void run()
				{
					Toast.makeText( context, String.format( message, error.getMessage() ), Toast.LENGTH_SHORT ).show();
				}
			} );

			// After a log could not be obtained or sent, later failures skip collecting logs.
			logOnFail = false;
		}
	}
}
