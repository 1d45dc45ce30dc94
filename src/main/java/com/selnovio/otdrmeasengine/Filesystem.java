/*
 * Sets up the engine's files in app storage: a root folder under the data dir holding an etc
 * folder, plus log and lib dirs taken from ContextUtils. prepare must run before etc contents are
 * used. It creates the root, extracts the bundled etc assets into it while reporting progress to a
 * listener, then creates the log dir. getLog reads reflect.log from the log dir.
 */
package com.selnovio.otdrmeasengine;

import android.content.Context;

import com.selnovio.utils.common.AssetsUtils;
import com.selnovio.utils.common.ContextUtils;
import com.selnovio.utils.common.ExceptionsUtils;
import com.selnovio.utils.common.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Filesystem
{
	private static final String DATA_ROOT = "OtdrMeasEngine";

	private final Context context;

	private final File rootDir;
	private File etcDir;
	private File logDir;
	private File libDir;

	private static final String ETC_ASSETS_DIR = DATA_ROOT + "/etc";
	private static final String ETC_DATA_DIR = "etc";
	private static final String LOG_DATA_DIR = "log";

	/**
	 * @throws IllegalArgumentException  - if context is null
	 */
	public Filesystem( Context givenContext ) throws IOException
	{
		ExceptionsUtils.throwIfArgumentIsNull( givenContext, "context" );

		context = givenContext;

		ContextUtils contextUtils = new ContextUtils( context );
		rootDir = new File( contextUtils.getDataDir(), DATA_ROOT );

		etcDir = new File( rootDir, ETC_DATA_DIR );
		// The log and lib dirs come from ContextUtils and are not placed under rootDir.
		logDir = contextUtils.getLogDir();

		libDir = contextUtils.getLibDir();
	}

	public interface PrepareListener
	{
		void onProgress( float ratio );
	}

	/**
	 * Notifies listener about progress of preparing filesystem.
	 * Takes in mind that most time-consuming process is files extracting.
	 */
	private class PrepareProgressHelper
	{
		private final PrepareListener listener;

		private int totalFileCount = 0;
		private float progress = 0f;
		/**
		 * Progress added per finished file; addFilesToDo recomputes it.
		 */
		private float fileStep;

		/**
		 * @throws IllegalArgumentException  - if listener is null
		 */
		public PrepareProgressHelper( PrepareListener prepareListener )
		{
			ExceptionsUtils.throwIfArgumentIsNull( prepareListener, "listener" );
			listener = prepareListener;
		}

		/**
		 * Spreads the progress still left over all files counted so far. For example, a first
		 * directory of 4 files gives a step of (1 - 0) / 4 = 0.25.
		 */
		public void addFilesToDo( int count )
		{
			totalFileCount += count;
			fileStep = ( 1 - progress ) / totalFileCount;
		}

		public void onFileDone()
		{
			progress += fileStep;
			listener.onProgress( progress );
		}
	};

	/**
	 * Creates directories and extracts files.
	 */
	public void prepare( final PrepareListener givenListener ) throws IOException
	{
		ExceptionsUtils.throwIfArgumentIsNull( givenListener, "listener" );

		final PrepareProgressHelper prepareProgressHelper = new PrepareProgressHelper( givenListener );

		// The root must exist before extraction because etcDir lies inside it.
		FileUtils.forceCreateEmptyDir( rootDir );

		AssetsUtils assetsUtils = new AssetsUtils( context.getAssets() );

		// The listener sums file counts as each directory is entered and advances progress once
		// per extracted file.
		assetsUtils.extract( ETC_ASSETS_DIR, etcDir, new AssetsUtils.ExctractionListener()
		{
			@Override
			public void onDirExtracting( int fileCount )
			{
				prepareProgressHelper.addFilesToDo( fileCount );
			}

			@Override
			public void onFileExtracted()
			{
				prepareProgressHelper.onFileDone();
			}
		} );

		FileUtils.forceCreateEmptyDir( logDir );
	}

	public File getEtcDir()
	{
		return etcDir;
	}

	public File getLibDir()
	{
		return libDir;
	}

	public File getLogDir()
	{
		return logDir;
	}

	public String getLog()
	{
		try
		{
			// Any IOException, including a missing file, yields the text "no log found" instead of
			// an error.
			return Filesystem.readTextFile( new File( logDir, "reflect.log" ) );
		}
		catch ( IOException e )
		{
			return "no log found";
		}
	}

	public static String readTextFile( File file ) throws IOException
	{
		// Reads in 4096-char chunks until read returns -1. FileReader decodes with the platform
		// default charset.
		FileReader fileReader = new FileReader( file );

		char[] buffer = new char[ 4096 ];
		StringBuilder result = new StringBuilder();

		while ( true )
		{
			int numRead = fileReader.read( buffer );
			if ( numRead == -1 )
			{
				break;
			}

			result.append( buffer, 0, numRead );
		}

		return result.toString();
	}
}
