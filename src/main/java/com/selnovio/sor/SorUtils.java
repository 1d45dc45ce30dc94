/*
 * Native bridge that reads a trace from a file or bytes into a SorHandle and serializes one back;
 * SorHandle loads first.
 */
package com.selnovio.sor;

import java.io.EOFException;
import java.io.FileNotFoundException;

public class SorUtils {
	public static native SorHandle read(String filePath) throws FileNotFoundException, EOFException;
	public static native SorHandle deserialize(byte[] data) throws EOFException;
	public static native byte[] serialize(SorHandle sorHandle) throws EOFException;

	static {
		SorHandle.load();
		System.loadLibrary("sorutils");
	}
}
