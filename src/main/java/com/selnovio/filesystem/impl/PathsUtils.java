/*
 * Converts between filesystem paths, raw file names and typed Name values. getPathComponents
 * checks that both paths are absolute, strips the root through URI relativization and splits the
 * remainder on the platform separator. The extension helpers match TypesMapper raw types
 * case-insensitively to build, test or strip names.
 */
package com.selnovio.filesystem.impl;

import com.selnovio.fiberizer.SupportedExtensions;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.TypesMapper;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class PathsUtils {

	public static final String ROOT_PATH = File.separator;

	// TODO: escaping is not supported by us
	private static String[] splitRelativePath(String relativePath) {
		// Pattern.quote makes the separator literal, so a backslash is not read as a regex escape.
		// String.split drops trailing empty parts.
		return relativePath.split(Pattern.quote(File.separator));
	}

	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}

	/**
	 * Expects a non-empty path; charAt throws on an empty string.
	 */
	private static String appendTrailingSlashIfRequired(String path) {
		return path.charAt(path.length() - 1) == File.separatorChar ? path
				: path + File.separatorChar;
	}

	private static String removeTrailingSlashIfRequired(String path) {
		return path.charAt(path.length() - 1) == File.separatorChar ? path
				.substring(0, path.length() - 1) : path;
	}

	/**
	 * Removes at most one trailing separator from each side, so "/a/" equals "/a".
	 */
	private static boolean isSamePaths(String pathA, String pathB) {
		return removeTrailingSlashIfRequired(pathA).equals(
				removeTrailingSlashIfRequired(pathB));
	}

	/**
	 * Example: root "/a" with path "/a/b/c/" gives root "/a/", relative "b/c/" and components [b,
	 * c]. A path equal to the root gives an empty list.
	 */
	public static List<String> getPathComponents(String root, String path) {
		ExceptionsUtils.throwIfArgumentIsNull(root, "root");
		if (!isAbsolutePath(root)) {
			throw new IllegalArgumentException("root shoulb be absolute path");
		}

		ExceptionsUtils.throwIfArgumentIsNull(path, "path");
		if (!isAbsolutePath(path)) {
			throw new IllegalArgumentException(
					"path should be absolute path");
		}

		if (isSamePaths(root, path)) {
			return new ArrayList<String>();
		}

		root = appendTrailingSlashIfRequired(root);
		try {
			if (root.equals(path)) {
				return new ArrayList<String>();
			}

			URI rootUri = new URI(null, null, root, null);
			URI pathUri = new URI(null, null, path, null);
			URI relativePath = rootUri.relativize(pathUri);
			// URI.relativize returns its argument itself when root is not a prefix, so the
			// identity check detects a path outside root.
			if (relativePath == pathUri) {
				throw new IllegalArgumentException(
						"Root should be root path for path. Root is: " + rootUri
								+ ", path is: " + pathUri);
			}

			String[] componentsArray = splitRelativePath(relativePath.getPath());
			List<String> result = new ArrayList<String>(
					componentsArray.length + 1);
			Collections.addAll(result, componentsArray);

			return result;
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("wrong format of root or path");
		}
	}

	public static boolean hasOneOfExtensions(String name,
			List<String> extensions) {

		for (String extension : extensions) {
			// The dot is added here and case is ignored, so "x.ABC" matches extension "abc".
			if (endsWith(name, "." + extension, false)) {
				return true;
			}
		}

		return false;
	}

	public static boolean hasOneOfMappedExtensions(String name,
			TypesMapper typesMapper) {

		return hasOneOfExtensions(name, typesMapper.getRawTypes());
	}

	private static boolean endsWith(String name, String suffix,
			boolean caseSensitive) {

		return caseSensitive ? name.endsWith(suffix) : name.toLowerCase()
				.endsWith(suffix.toLowerCase());
	}

	public static Name makeNameFromRawName(String rawNodeName,
			TypesMapper typesMapper) {

		// The first matching raw type in getRawTypes order wins. "scan.abc" with raw type "abc"
		// gives name "scan" and that type's MIME type.
		for (String rawType : typesMapper.getRawTypes()) {
			String extensionWithDot = "." + rawType;
			if (endsWith(rawNodeName, extensionWithDot, false)) {
				String nameWithoutExtension = rawNodeName.substring(0,
						rawNodeName.length() - extensionWithDot.length());

				return new Name(nameWithoutExtension,
						typesMapper.toMimeType(rawType));
			}
		}

		throw new IllegalStateException(
				"File node references file with unsupported extension");
	}

	public static String makeRawNameFromName(Name name, TypesMapper typesMapper) {
		// An undefined MIME type yields the bare name with no extension added.
		if (name.mimeType.isUndefined()) {
			return name.name;
		} else {
			String rawType = typesMapper.toRawType(name.mimeType);
			if (rawType == null) {
				throw new IllegalArgumentException("unsupported mime type");
			}

			return name.name + "." + rawType;
		}
	}

	/**
	 * Supported extensions are tried first, case-sensitively and with no dot added. Otherwise
	 * everything from the last dot is cut, so "a.b.c" becomes "a.b" and a name without a dot is
	 * returned whole.
	 */
	public static String cutOffExtension(String name) {
		for (String extension : SupportedExtensions.extensions) {
			if (name.endsWith(extension)) {
				return name.substring(0, name.length() - extension.length());
			}
		}

		int lastDotIndex = name.lastIndexOf('.');
		boolean hasExtension = (lastDotIndex != -1);
		return hasExtension ? name.substring(0, lastDotIndex) : name;
	}
}
