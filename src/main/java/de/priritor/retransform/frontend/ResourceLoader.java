package de.priritor.retransform.frontend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
 * This utility class loads resources from the bundle of the plugin.
 * For debugging purposed you can enable loading of resources from the filesystem using the property resourcePath. If
 * this property is set, the filesystem is always checked to load resources.
 * 
 *
 */
public class ResourceLoader {

  private ResourceLoader() {
    // do not implement this
  }

  private static final Logger logger = LoggerFactory.getLogger(ResourceLoader.class);
  /**
   * Resolved once per class; all bundle lookups below read entries of this plugin's own bundle.
   */
  private static final Bundle bundle = FrameworkUtil.getBundle(ResourceLoader.class);

  private static Path resourcePath;

  static {
    // Read once in the static initializer, so a changed property takes effect only after the class
    // is loaded again.
    final String resourcePathString = PluginProperties.get("resourcePath");
    // An empty value counts as unset, so filesystem loading stays off.
    if (resourcePathString == null || resourcePathString.isEmpty()) {
      resourcePath = null;
    } else {
      resourcePath = Paths.get(resourcePathString);
      logger.warn("Trying to find resources on filesystem path {}, THIS SHOULD NOT BE ENABLED ON A PRODUCTION-SYSTEM!",
          resourcePathString);
    }

  }

  /**
   * Returns the names of the entries in the given path on the filesystem, relative to resourcePath.
   * 
   * @param pathString the path to list files - no distinction between files and folders, both will be returned.
   * @return a set of file names as Strings in the given path, empty if resourcePath is not set or the path does not
   *         exist.
   */
  public static Set<String> listFilesFromFileSystem(final String pathString) {
    final Set<String> filenames = new HashSet<>();
    // With no resourcePath the result is an empty set, never null.
    if (resourcePath != null) {
      try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(resourcePath.resolve(pathString))) {
        for (Path path : dirStream) {
          // Names are relative to resourcePath, e.g. resourcePath "/res" and entry
          // "/res/templates/a.txt" give "templates/a.txt", which matches the bundle's own entry
          // paths.
          final String relativePath = resourcePath.relativize(path).toString();
          logger.warn("Found {} in filesystem", relativePath);
          filenames.add(relativePath);
        }
      } catch (NoSuchFileException e) {
        // this is ok
        logger.debug("NoSuchFileException: {}", e.getMessage());
      } catch (IOException e) {
        // Other I/O errors are logged only; the caller still gets whatever names were collected
        // before the failure.
        logger.warn("Loading files from filesystem-path {} failed!", pathString, e);
      }
    }

    return filenames;
  }

  /**
   * Returns a list of filenames in the given path.
   * 
   * @param path the path to list files - bundle entries ending with "/" are skipped.
   * @return a list of file names as Strings in the given path.
   * @throws ResourceNotFoundException in case the bundle has no entries in the given path.
   */
  public static List<String> listFiles(final String path) {
    Set<String> filenameSet;
    if (resourcePath == null) {
      filenameSet = new HashSet<>();
    } else {
      filenameSet = listFilesFromFileSystem(path);
    }

    // This runs even when files were found on disk, so a path missing from the bundle throws even
    // if it exists on the filesystem.
    Enumeration<String> pathEnumeration = bundle.getEntryPaths(path);

    // no entries in the bundle for this path
    if (pathEnumeration == null) {
      throw new ResourceNotFoundException(path);
    }

    while (pathEnumeration.hasMoreElements()) {
      final String filename = pathEnumeration.nextElement();
      // Entries ending with "/" are folders in the bundle and are skipped; filesystem names are
      // added unfiltered, so folders on disk are still returned.
      if (!filename.endsWith("/")) {
        filenameSet.add(filename);
      }
    }

    // Filesystem and bundle names are merged in one set, so a file present in both appears once;
    // the order is not defined.
    return new ArrayList<String>(filenameSet);
  }

  /**
   * Loads a file from the filesystem - only works if resourcePath is set as plugin setting (which is only allowed for
   * testing). This file can then be overwritten manually or overwrite the compiled version for testing purpose.
   * Returns null if resourcePath is not set, so a simple call to just try to load from the file system is sufficient
   * before falling back to the bundle in case the resource cannot be loaded from the filesystem.
   * 
   * @param filename to load with relative path from outside of the classpath (we'd assume in target/classes).
   * @return the loaded resource as string or null if the resource cannot be loaded.
   */
  public static String loadFromFileSystem(final String filename) {
    if (resourcePath != null) {
      Path pathToFile = resourcePath.resolve(filename);
      // A missing or unreadable file returns null so the caller falls back to the bundle instead
      // of failing.
      if (Files.exists(pathToFile) && Files.isReadable(pathToFile)) {
        if (logger.isWarnEnabled()) {
          logger.warn("Loading {} from filesystem", pathToFile.toAbsolutePath());
        }

        try (InputStream is = Files.newInputStream(pathToFile);
            Scanner s = new Scanner(is)) {
          // The delimiter "\A" matches only at the start of input, so next() returns the whole
          // content as one token.
          s.useDelimiter("\\A");
          if (s.hasNext()) {
            return s.next();
          } else {
            // An empty file has no token, so it is returned as "" rather than null; null would
            // make load() fall back to the bundle.
            return "";
          }
        } catch (Exception e) {
          logger.warn("Unexpected Exception reading {}, returning null", filename, e);
          return null;
        }
      } else {
        logger.debug("{} does not exist is not readable, returning null", filename);
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Loads a file as string, first from the filesystem (if enabled), otherwise from the bundle.
   * 
   * @param filename filename to load with relative path.
   * @return a string representation of the resource's content
   * @throws ResourceNotFoundException in case the resource does not exist in the bundle.
   * @throws LoadingFailedException in case the resource cannot be read.
   */
  public static String load(final String filename) {

    // The filesystem copy, when enabled and readable, always wins over the bundled one.
    String result = loadFromFileSystem(filename);
    if (result != null) {
      return result;
    }

    // not loaded from filesystem-path, try the bundle
    URL entryUrl = bundle.getEntry(filename);

    if (entryUrl == null) {
      throw new ResourceNotFoundException(filename);
    }

    try (InputStream is = entryUrl.openStream();
        Scanner s = new Scanner(is)) {
      s.useDelimiter("\\A");
      if (s.hasNext()) {
        return s.next();
      } else {
        return "";
      }
    } catch (Exception e) {
      // Read failures are wrapped as unchecked; ResourceNotFoundException above is a subclass, so
      // one catch of LoadingFailedException covers both.
      throw new LoadingFailedException(filename, e);
    }
  }

  /**
   * Checks if the given file exists.
   * 
   * @param filename to check.
   * @return true in case the given file exists.
   */
  public static boolean exists(final String filename) {
    // Checks the bundle only; files that exist just under resourcePath are not seen here.
    return bundle.getEntry(filename) != null;
  }


  /**
   * Strips the path from the given filename
   * 
   * @param filename of a File to strip of its path
   * @return the resulting filename without path, just the name including the extension.
   */
  public static String stripPath(final String filename) {
    return (new File(filename)).getName();
  }

  /**
   * Strips off the extension of the given filename (without path).
   * 
   * @param filenameAndPath the path to strip of its extension - does not remove the path
   * @return filename without the extension.
   */
  public static String stripExtension(final String filenameAndPath) {
    // Removes only the last dot and what follows, e.g. "a/b.tar.gz" becomes "a/b.tar"; a name
    // without a dot is unchanged.
    return filenameAndPath.replaceAll("\\.[^.]*$", "");
  }

  /**
   * Strips the path and extension from a filename.
   * 
   * @param filenameAndPath the path to a file
   * @return the resulting filename without path and extension.
   */
  public static String stripPathAndExtension(final String filenameAndPath) {
    // Path is stripped first so a dot in a folder name cannot be taken as the extension.
    return stripExtension(stripPath(filenameAndPath));
  }

  /**
   * Indiciates, whether the filesystem is searched to load resources.
   * 
   * @return true in case the resourcePath is set and resources get loaded from a direct file system access..
   */
  public static boolean isLoadFromFilesystem() {
    return resourcePath != null;
  }

  /**
   * General Exception for {@link ResourceLoader}.
   * 
   *
   */
  public static class LoadingFailedException extends RuntimeException {

    public LoadingFailedException(String path, Throwable cause) {
      super("Loading resource from " + path + " failed", cause);
    }

    public LoadingFailedException(String message) {
      super(message);
    }

  }

  /**
   * Exception being thrown if the requested resource was not found.
   * 
   *
   */
  public static class ResourceNotFoundException extends LoadingFailedException {

    public ResourceNotFoundException(String path) {
      super("Resource was not found at " + path);
    }

  }

}
