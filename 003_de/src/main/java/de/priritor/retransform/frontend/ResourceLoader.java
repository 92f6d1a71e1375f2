package de.priritor.retransform.frontend;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper that reads resources from the plugin bundle, optionally overridden by a filesystem
 * directory set through the resourcePath plugin property.
 */
public class ResourceLoader {

	private ResourceLoader() {
	}

	private static final Logger logger = LoggerFactory
			.getLogger(ResourceLoader.class);

	private static final Bundle bundle = FrameworkUtil.getBundle(ResourceLoader.class);
	private static Path resourcePath;

	static {
		// An empty property value counts as not set, and files are then read only from the bundle.
		String resourcePathString = PluginProperties.get("resourcePath");
		if (resourcePathString != null && !resourcePathString.isEmpty()) {
			resourcePath = Paths.get(resourcePathString);
			logger.warn("Trying to find resources on filesystem path {}, THIS SHOULD NOT BE ENABLED ON A PRODUCTION-SYSTEM!", resourcePathString);
		} else {
			resourcePath = null;
		}
	}

	/**
	 * lists filenames of all files in the given path below the configured
	 * filesystem-resourcePath. The filenames are provided relative to the
	 * resourcePath, without leading slash, so that they can be used with
	 * {@link ResourceLoader#loadFromFileSystem(String)}
	 *
	 * @param pathString path to scan for files, relative to the resourcePath
	 * @return filenames relative to the resourcePath, empty if no resourcePath is configured
	 */
	public static Set<String> listFilesFromFileSystem(String pathString) {
		Set<String> filenames = new HashSet<>();
		if (resourcePath != null) {
			// pathString is resolved against resourcePath and is not otherwise checked.
			try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(resourcePath.resolve(pathString))) {
				for (Path path : dirStream) {
					// The names are relative to resourcePath, so they can be passed straight back
					// to loadFromFileSystem.
					String relativePath = resourcePath.relativize(path).toString();
					logger.warn("Found {} in filesystem", relativePath);
					filenames.add(relativePath);
				}
			} catch (NoSuchFileException e) {
				logger.debug("NoSuchFileException: {}", e.getMessage());
			} catch (IOException e) {
				logger.warn("Loading files from filesystem-path {} failed!", pathString, e);
			}
		}
		return filenames;
	}

	/**
	 * lists filenames of all files in given path.
	 * if a filesystem-resourcePath is configured, files found there are
	 * included along with those of the bundle
	 *
	 * @param path path to search for files, passed to
	 *             {@link ResourceLoader#listFilesFromFileSystem(String)} and
	 *             {@link Bundle#getEntryPaths(String)}
	 * @return list with all filenames, directories excluded
	 */
	public static List<String> listFiles(String path) {

		Set<String> filenameSet;
		// Filesystem and bundle names go into one set, so a file found in both places is listed
		// only once.
		if (resourcePath == null) {
			filenameSet = new HashSet<>();
		} else {
			filenameSet = listFilesFromFileSystem(path);
		}

		Enumeration<String> pathEnumeration = bundle.getEntryPaths(path);

		// A missing bundle path is an error even if filesystem files were found for it.
		if (pathEnumeration == null) {
			throw new ResourceNotFoundException(path);
		}

		while (pathEnumeration.hasMoreElements()) {
			String filename = pathEnumeration.nextElement();
			// Bundle entry paths ending in a slash are directories and are left out.
			if (!filename.endsWith("/")) {
				filenameSet.add(filename);
			}
		}

		return new ArrayList<>(filenameSet);
	}

	/**
	 * loads given file as string from the configured filesystem-resourcePath
	 *
	 * @param filename path/filename relative to the resourcePath
	 * @return the content of the file, or null if no resourcePath is configured
	 *         or the file cannot be read
	 */
	public static String loadFromFileSystem(String filename) {
		if (resourcePath != null) {
			Path pathToFile = resourcePath.resolve(filename);
			if (Files.exists(pathToFile) && Files.isReadable(pathToFile)) {
				if (logger.isWarnEnabled()) {
					logger.warn("Loading {} from filesystem", pathToFile.toAbsolutePath());
				}
				try (Scanner scanner = new Scanner(Files.newInputStream(pathToFile))) {
					// The \A delimiter makes the Scanner return the whole stream as one token; an
					// empty file gives "".
					scanner.useDelimiter("\\A");
					return scanner.hasNext() ? scanner.next() : "";
				} catch (Exception e) {
					logger.warn("Unexpected Exception reading {}, returning null", filename, e);
					// Returning null here makes load() fall back to the bundle.
					return null;
				}
			} else {
				logger.debug("{} does not exist is not readable, returning null", filename);
				return null;
			}
		}
		return null;
	}

	/**
	 * loads given file/resource as string
	 * the configured filesystem resourcePath is searched first via
	 * {@link ResourceLoader#loadFromFileSystem(String)}; if not found there,
	 * the resource is read from the bundle via {@link Bundle#getEntry(String)}
	 *
	 * @param filename path/filename of the resource
	 * @return the content of the loaded resource
	 */
	public static String load(String filename) {
		String fromFile = loadFromFileSystem(filename);
		if (fromFile != null) {
			return fromFile;
		}
		// Reached only when no filesystem copy could be read, so the filesystem always takes
		// precedence.
		URL entryUrl = bundle.getEntry(filename);
		if (entryUrl  == null) {
			throw new ResourceNotFoundException(filename);
		}
		try (Scanner scanner = new Scanner(entryUrl.openStream())) {
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			throw new LoadingFailedException(filename, e);
		}
	}

	/**
	 * Looks only at the bundle and ignores the filesystem override.
	 */
	public static boolean exists(String filename) {
		return bundle.getEntry(filename) != null;
	}

	public static String stripPath(String filename) {
		// Greedy match up to the last slash, e.g. "a/b/c.json" becomes "c.json".
		return filename.replaceAll(".*/", "");
	}

	public static String stripExtension(String filename) {
		// Removes only the last extension, e.g. "x.tar.gz" becomes "x.tar"; a name without a dot
		// is returned unchanged.
		return filename.replaceAll("\\.[^.]*$", "");
	}

	public static String stripPathAndExtension(String filename) {
		return stripExtension(stripPath(filename));
	}

	public static boolean isLoadFromFilesystem() {
		return resourcePath != null;
	}

	public static class LoadingFailedException extends RuntimeException {
		public LoadingFailedException(String path, Throwable cause) {
			super("Loading resource from " + path + " failed", cause);
		}

		public LoadingFailedException(String message) {
			super(message);
		}
	}

	public static class ResourceNotFoundException extends LoadingFailedException {

		public ResourceNotFoundException(String path) {
			super("Resource was not found at " + path);
		}
	}
}
