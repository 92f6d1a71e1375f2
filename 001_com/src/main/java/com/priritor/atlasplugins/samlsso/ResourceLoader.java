/*
 * Loads text resources and lists resource paths. It looks first under an optional filesystem
 * directory, then inside the OSGi bundle that holds this class. The directory comes from the
 * plugin property resourcePath, which is read once when the class initialises, so every filesystem
 * lookup and isLoadFromFilesystem stay fixed after that. load falls back from filesystem to
 * bundle, and listFiles merges both sources. The strip helpers reduce a resource path to a bare
 * name.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.samlwrapper.api.PluginProperties;

import java.io.File;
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
 * ResourceLoader-convenience-class that loads resources from OSGI-Bundle. It may load from filesystem,
 * depending on if a plugin property called "resourcePath" is set. Before searching in OSGI-archive, the system checks at
 * the given location for easier modifying plugin resources during runtime
 */
public class ResourceLoader {

  private ResourceLoader() {
  }

  private static final Logger logger = LoggerFactory.getLogger(ResourceLoader.class);
  private static final Bundle bundle = FrameworkUtil.getBundle(ResourceLoader.class);
  private static Path resourcePath = null;

  static {
    // Null or empty turns filesystem lookup off; the property is read only here, at class
    // initialisation.
    String resourcePathString = PluginProperties.get("resourcePath");
    if (resourcePathString == null || resourcePathString.isEmpty()) {
      resourcePath = null;
    } else {
      resourcePath = Paths.get(resourcePathString);
      logger.warn("Trying to find resources on filesystem path {}, THIS SHOULD NOT BE ENABLED ON A PRODUCTION-SYSTEM!",
              resourcePathString);

    }
  }

  /**
   * Lists the direct children of pathString resolved under resourcePath, each relative to
   * resourcePath. With resourcePath /opt/res and pathString templates, /opt/res/templates/login.vm
   * becomes templates/login.vm. Subdirectories appear as names but are not descended into, and the
   * set is empty when filesystem lookup is off.
   */
  public static Set<String> listFilesFromFileSystem(final String pathString) {
    Set<String> filenames = new HashSet<>();
    if (resourcePath != null) {
      try (DirectoryStream<Path> dirStream = java.nio.file.Files.newDirectoryStream(resourcePath.resolve(pathString))) {
        for (Path path : dirStream) {
          String relativePath = resourcePath.relativize(path).toString();
          logger.warn("Found {} in filesystem", relativePath);
          filenames.add(relativePath);
        }
      } catch (final NoSuchFileException e) {
        logger.debug("NoSuchFileException: {}", e.getMessage());
      } catch (final IOException e) {
        logger.warn("Loading files from filesystem-path {} failed!", pathString, e);
      }
    }
    return filenames;
  }

  /**
   * Bundle entries are required: a null enumeration throws ResourceNotFoundException even when the
   * filesystem supplied names. A name found in both sources appears once because of the set, and
   * the returned list has no defined order.
   */
  public static List<String> listFiles(final String path) {
    Set<String> filenameSet;
    if (resourcePath == null) {
      filenameSet = new HashSet<>();
    } else {
      filenameSet = listFilesFromFileSystem(path);
    }
    final Enumeration<String> pathEnumeration = bundle.getEntryPaths(path);

    if (pathEnumeration == null) {
      throw new ResourceNotFoundException(path);
    }
    while (pathEnumeration.hasMoreElements()) {
      final String filename = pathEnumeration.nextElement();
      // Entry paths ending in a slash are bundle directories and are left out.
      if (!filename.endsWith("/")) {
        filenameSet.add(filename);
      }
    }
    return new ArrayList<>(filenameSet);
  }

  /**
   * Returns null when filesystem lookup is off, when the file is missing or unreadable, or when
   * reading fails; load treats null as the signal to use the bundle.
   */
  public static String loadFromFileSystem(String filename) {
    if (resourcePath != null) {
      Path pathToFile = resourcePath.resolve(filename);
      if (!Files.exists(pathToFile) || !Files.isReadable(pathToFile)) {
        logger.debug("{} does not exist is not readable, returning null", filename);
        return null;
      }
      if (logger.isWarnEnabled()) {
        logger.warn("Loading {} from filesystem", pathToFile.toAbsolutePath());
      }
      // The \A delimiter matches only at the start of input, so the single token is the whole
      // stream; an empty file has no token and gives an empty string.
      try (final Scanner s = new Scanner(Files.newInputStream(pathToFile)).useDelimiter("\\A")) {
        return s.hasNext() ? s.next() : "";
      } catch (final Exception e) {
        logger.warn("Unexpected Exception reading {}, returning null", filename, e);
        return null;
      }
    }
    return null;
  }

  /**
   * A filesystem copy wins over the bundle entry. Both failure cases throw unchecked exceptions,
   * and ResourceNotFoundException extends LoadingFailedException, so catching the latter covers
   * both.
   */
  public static String load(String filename) {
    final String fromFile = loadFromFileSystem(filename);
    if (fromFile != null) {
      return fromFile;

    }

    final URL entryUrl = bundle.getEntry(filename);
    if (entryUrl == null) {
      throw new ResourceNotFoundException(filename);
    }
    try (final Scanner s = new Scanner(entryUrl.openStream()).useDelimiter("\\A")) {
      return s.hasNext() ? s.next() : "";
    } catch (final Exception e) {
      throw new LoadingFailedException(filename, e);
    }
  }

  public static boolean exists(String filename) {
    return bundle.getEntry(filename) != null;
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

  public static String stripPath(String filename) {
    if (filename == null) {
      return null;
    }
    // File.getName splits on the platform separator: templates/login.vm gives login.vm.
    File file = new File(filename);
    return file.getName();
  }

  public static String stripExtension(String filename) {
    if (filename == null) {
      return null;
    }
    // Removes the last dot and everything after it: archive.tar.gz gives archive.tar, and a name
    // without a dot is unchanged.
    return filename.replaceAll("\\.[^.]*$", "");
  }

  public static String stripPathAndExtension(String filename) {
    // Order matters: the extension pattern can run across a slash, so dir.v2/file alone would
    // collapse to dir; removing the path first avoids that.
    return stripExtension(stripPath(filename));
  }

  public static boolean isLoadFromFilesystem() {
    return resourcePath != null;
  }

}
