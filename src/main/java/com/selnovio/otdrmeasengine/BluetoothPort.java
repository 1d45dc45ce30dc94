/*
 * Blocking RFCOMM port to one remote Bluetooth device, which is looked up by address when the port
 * is built. connect tries three ways of creating a socket in a fixed order, and each attempt
 * connects on a helper thread with a 10 s limit. The first socket that connects is kept in the
 * socket field. write, read and readAll use that socket and throw while it is unset, and
 * disconnect closes and clears it. Verbose logging is governed by one static flag, shared by every
 * port and toggled by enableVerboseLogging and disableVerboseLogging.
 */
package com.selnovio.otdrmeasengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.selnovio.utils.common.ExceptionsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Simple blocking API wrapper for Bluetooth RFCOMM.
 */
public class BluetoothPort
{
	/**
	 * Service-record UUID used by insecureSocketCreate and recommendedSocketCreate;
	 * fallbackSocketCreate uses a channel number instead.
	 */
	private static final UUID SPP_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

	private final BluetoothDevice device;

	/**
	 * Null means not connected. Only tryConnect sets it, after a successful connect, and only
	 * disconnect clears it.
	 */
	private BluetoothSocket socket;

	public BluetoothPort( String address )
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on hardware without Bluetooth.
		if ( null == bluetoothAdapter )
			throw new UnsupportedOperationException( "Bluetooth is not supported be this device" );

		logVerbose( "BluetoothPort created for address " + address );
		// getRemoteDevice throws IllegalArgumentException for a malformed address, so a bad
		// address fails here rather than in connect.
		device = bluetoothAdapter.getRemoteDevice( address );
	}

	/**
	 * @throws IOException			 - when device is not reachable
	 */
	public void connect() throws IOException
	{
		final int CONNECTION_SETTLEMENT_TIME_MS = 500;

		logVerbose( "connect(): enter" );

		// A second connect on a connected port does nothing, so callers may call it repeatedly.
		if ( null != socket )
		{
			logVerbose( "connect(): already connected" );
			return;
		}

		// An ongoing discovery scan slows down or disturbs RFCOMM connects, so it is stopped
		// first.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

		// Short-circuit evaluation stops at the first socket that connects. A factory that returns
		// null counts as a failure, so with every attempt timing out this can block for about 30
		// s.
		if ( tryConnect( insecureSocketCreate() )
			|| tryConnect( recommendedSocketCreate() )
			|| tryConnect( fallbackSocketCreate() ) )
		{
			sleepMillis( CONNECTION_SETTLEMENT_TIME_MS );
			// After the pause, bytes the device sent on connect are discarded so that a later read
			// does not take them for a reply.
			skipAvailableData( socket.getInputStream() );

			logVerbose( "connect(): success" );
		}
		else
		{
			logVerbose( "connect(): failed" );
			throw new IOException( "Could not connect to bluetooth device socket" );
		}
	}

	public void disconnect()
	{
		logVerbose( "disconnect(): enter" );

		if ( null == socket )
		{
			logVerbose( "disconnect(): already disconnected" );
			return;
		}

		try
		{
			socket.close();
		}
		catch ( IOException e )
		{
			logVerbose( "disconnect(): swallowed exception" );
		}

		// The field is cleared even when close failed, so the next connect builds a fresh socket.
		socket = null;

		logVerbose( "disconnect(): done" );
	}

	private static byte[] copyOfRange( byte[] original, int length )
	{
		if ( length > original.length )
		{
			return original;
		}
		else if ( length <= 0 )
		{
			return new byte[ 0 ];
		}

		byte[] result = new byte[ length ];
		System.arraycopy( original, 0, result, 0, length );
		return result;
	}

	private static String toString( byte[] data )
	{
		return toString( data, data.length );
	}

	/**
	 * Hex dump for logs: the byte count, then at most 25 bytes as two-digit hex. For example, a
	 * 30-byte buffer gives "30: " plus 25 pairs and "...". An oversized LENGTH is clamped and
	 * noted, and a -1 from an EOF read prints "-1: " with no bytes.
	 */
	private static String toString( byte[] data, final int LENGTH )
	{
		final int MAX_TEXT_LENGTH = 25;
		StringBuilder sb = new StringBuilder();

		int length = LENGTH;
		if ( data.length < length )
		{
			sb.append( String.format( "Incorrect length provided: %d, but max is %d", length, data.length ) );
			length = data.length;
		}

		sb.append( length );
		sb.append( ": " );

		boolean cut = false;
		if ( length > MAX_TEXT_LENGTH )
		{
			length = MAX_TEXT_LENGTH;
			cut = true;
		}

		for ( int index = 0; index < length; index++ )
		{
			sb.append( String.format( "%02x ", data[ index ] ) );
		}

		if ( cut )
		{
			sb.append( "..." );
		}

		return sb.toString();
	}

	/**
	 * @throws IOException			 - when device is not connected
	 */
	public void write( byte[] buffer ) throws IOException
	{
		logVerbose( "write(): " + toString( buffer ) );

		if ( null == socket )
		{
			logVerbose( "write(): not connected" );
			throw new IOException( "Port is not connected" );
		}

		try
		{
			OutputStream os = socket.getOutputStream();
			os.write( buffer );
			os.flush();
		}
		catch ( IOException e )
		{
			logVerbose( "write(): failed" );
			throw e;
		}

		logVerbose( "write(): done" );
	}

	/**
	 * @throws IOException			 - when device is not connected
	 */
	public int read( byte[] buffer ) throws IOException
	{
		logVerbose( "read(): enter" );

		if ( null == socket )
		{
			logVerbose( "read(): not connected" );
			throw new IOException( "Port is not connected" );
		}

		InputStream is = socket.getInputStream();

		// Non-blocking check: returns 0 when nothing is pending. Otherwise read may fill only part
		// of the buffer, or return -1 at end of stream.
		if ( is.available() == 0 )
		{
			logVerbose( "read(): no data available" );
			return 0;
		}

		final int size = is.read( buffer );
		logVerbose( "read(): got " + toString( buffer, size ) );

		return size;
	}

	/**
	 * Made for reading exactly want needed
	 * 
	 * @throws IOException			 - when timeout occurs 
	 */
	public void readAll( byte[] buffer ) throws IOException
	{
		// The 10 s limit counts from entry and covers the whole buffer, not each chunk. An empty
		// buffer returns without reading.
		final int READ_TIMEOUT_MS = 10 * 1000;

		logVerbose( "readAll(): enter " + buffer.length );

		if ( null == socket )
		{
			logVerbose( "readAll(): not connected" );
			throw new IOException( "Port is not connected" );
		}

		InputStream is = socket.getInputStream();

		long startTime = System.currentTimeMillis();

		int alreadyGot = 0;

		while ( alreadyGot < buffer.length )
		{
			waitForData( is, startTime, READ_TIMEOUT_MS );

			int size = is.read( buffer, alreadyGot, buffer.length - alreadyGot );
			if ( size == -1 )
			{
				logVerbose( "readAll(): EOF" );
				throw new IOException( "EOF occured" );
			}

			// Each read asks only for the part still missing, so partial chunks add up until the
			// buffer is full.
			alreadyGot += size;
			logVerbose( "readAll(): already got " + alreadyGot );
		}

		logVerbose( "readAll(): got " + toString( buffer ) );
	}

	private static boolean VERBOSE_LOGGING = false;
	private static void logVerbose( String message )
	{
		if ( VERBOSE_LOGGING )
			Log.v( "Fiberizer", message );
	}

	private static void logVerbose( String message, Throwable tr )
	{
		if ( VERBOSE_LOGGING )
			Log.v( "Fiberizer", message, tr );
	}

	public static void enableVerboseLogging()
	{
		VERBOSE_LOGGING = true;
	}

	public static void disableVerboseLogging()
	{
		VERBOSE_LOGGING = false;
	}

	//----------------- connection helpers
	private BluetoothSocket insecureSocketCreate()
	{
		logVerbose( "insecureSocketCreate(): enter" );

		try
		{
			// Called by reflection; any reflection failure yields null, and connect moves on to
			// the next factory.
			Method m = device.getClass().getMethod( "createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class } );
			return (BluetoothSocket)m.invoke( device, SPP_UUID );
		}
		catch ( NoSuchMethodException e )
		{
			logVerbose( "insecureSocketCreate(): failed", e );
		}
		catch ( InvocationTargetException e )
		{
			logVerbose( "insecureSocketCreate(): failed", e );
		}
		catch ( IllegalAccessException e )
		{
			logVerbose( "insecureSocketCreate(): failed", e );
		}

		return null;
	}

	private BluetoothSocket recommendedSocketCreate()
	{
		logVerbose( "recommendedSocketCreate(): enter" );

		try
		{
			return device.createRfcommSocketToServiceRecord( SPP_UUID );
		}
		catch ( IOException e )
		{
			logVerbose( "recommendedSocketCreate(): failed", e );
		}

		return null;
	}

	private BluetoothSocket fallbackSocketCreate()
	{
		logVerbose( "fallbackSocketCreate(): enter" );

		try
		{
			// Connects straight to RFCOMM channel 1 instead of looking the service up by UUID.
			Method m = device.getClass().getMethod( "createInsecureRfcommSocket", new Class[] { int.class } );
			return (BluetoothSocket)m.invoke( device, 1 );
		}
		catch ( NoSuchMethodException e )
		{
			logVerbose( "fallbackSocketCreate(): failed", e );
		}
		catch ( InvocationTargetException e )
		{
			logVerbose( "fallbackSocketCreate(): failed", e );
		}
		catch ( IllegalAccessException e )
		{
			logVerbose( "fallbackSocketCreate(): failed", e );
		}

		return null;
	}

	private boolean tryConnect( BluetoothSocket bluetoothSocket )
	{
		logVerbose( "tryConnect(): enter" );

		final int CONNECT_TIMEOUT_MS = 10 * 1000;

		if ( null == bluetoothSocket )
		{
			logVerbose( "tryConnect(): no socket" );
			return false;
		}

		if ( ConnectThread.tryConnect( bluetoothSocket, CONNECT_TIMEOUT_MS ) )
		{
			logVerbose( "tryConnect(): success" );
			socket = bluetoothSocket;
			return true;
		}
		else
		{
			logVerbose( "tryConnect(): failed" );
			return false;
		}
	}

	/**
	 * Runs the blocking socket.connect on its own thread so the caller can give up after a
	 * timeout. Closing the socket from the caller's thread aborts a connect that is still pending.
	 */
	private static class ConnectThread extends Thread
	{
		private final BluetoothSocket socket;

		private volatile boolean success = false;

		private boolean cancelled = false;

		/**
		 * @param socket  - connecting to
		 * @throws IllegalArgumentException - if socket is null
		 */
		public ConnectThread( BluetoothSocket socket )
		{
			ExceptionsUtils.throwIfArgumentIsNull( socket, "bluetoothSocket" );
			this.socket = socket;
		}

		public boolean isSuccess()
		{
			return success;
		}

		public void cancel()
		{
			closeSocket();
		}

		@Override
		public void run()
		{
			try
			{
				socket.connect();
				synchronized ( socket )
				{
					// Set under the socket lock that tryConnect also holds. A connect that
					// finishes after the caller has given up sees cancelled and leaves success
					// false, so the caller's result and this flag agree.
					success = !cancelled;
				}
			}
			catch ( IOException swallow )
			{
				// A failed connect closes the socket and leaves success false.
				closeSocket();
			}
		}

		public static boolean tryConnect( BluetoothSocket bluetoothSocket, int timeoutMs )
		{
			ConnectThread thread = new ConnectThread( bluetoothSocket );
			thread.start();

			// Returns when the thread ends or the timeout passes; an interrupt is swallowed and
			// may end the wait early.
			wait( thread, timeoutMs );

			synchronized ( bluetoothSocket )
			{
				// If the worker has not reported success by now, it is marked cancelled and its
				// socket closed under the same lock. A late success therefore cannot slip in
				// between this check and the returned value.
				if ( !thread.isSuccess() )
				{
					thread.cancelled = true;
					thread.cancel();
				}

				return thread.isSuccess();
			}
		}

		private static void wait( Thread thread, int timeoutMs )
		{
			try
			{
				thread.join( timeoutMs );
			}
			catch ( InterruptedException swallow )
			{
			}
		}

		private void closeSocket()
		{
			try
			{
				synchronized ( socket )
				{
					socket.close();
				}
			}
			catch ( IOException swallow )
			{
			}
		}
	}

	/**
	 * Polls available every 10 ms until data arrives. The limit counts from the given startTime,
	 * not from this call, so repeated calls share one deadline.
	 */
	private static void waitForData( InputStream is, long startTime, long dataTimeout ) throws IOException
	{
		while ( is.available() == 0 )
		{
			if ( System.currentTimeMillis() - startTime > dataTimeout )
			{
				throw new IOException( "Read timed out" );
			}

			final int ONE_BYTE_TIME_MS = 10;
			try
			{
				Thread.sleep( ONE_BYTE_TIME_MS );
			}
			catch ( InterruptedException swallow )
			{
			}
		}
	}

	/**
	 * Cleans up port so that old remained data won't be spotted as new data
	 */
	private static long skipAvailableData( InputStream is ) throws IOException
	{
		long skipped = 0;
		long available;
		// skip may discard fewer bytes than requested, so the loop repeats until available reports
		// 0.
		while ( ( available = is.available() ) > 0 )
		{
			skipped += is.skip( available );
		}

		if ( skipped > 0 )
			logVerbose( String.format( "%d bytes was skipped", skipped ) );

		return skipped;
	}

	private void sleepMillis( long millis )
	{
		long start = System.currentTimeMillis();

		long current;
		// The loop sleeps again for whatever time remains if an interrupt wakes it early. For
		// example, a 500 ms pause interrupted at 200 ms sleeps a further 300 ms.
		while ( ( ( current = System.currentTimeMillis() ) - start ) < millis )
		{
			try
			{
				logVerbose( "sleeping" );
				Thread.sleep( millis - ( current - start ) );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}
}
