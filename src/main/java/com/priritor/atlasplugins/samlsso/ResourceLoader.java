/*
 * Loads text resources and lists directory entries from the OSGi bundle of this class. When the
 * plugin property resourcePath is set, the loader checks that filesystem directory first. That
 * property is read once at class load, so changing it needs a reload. load and listFiles merge or
 * prefer filesystem content, but still require the bundle to know the path. exists and the strip
 * helpers work only on the bundle or on plain strings.
 */
package com.priritor.atlasplugins.samlsso;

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

public class ResourceLoader {

    private ResourceLoader() {}

    private static final Logger logger = LoggerFactory.getLogger(ResourceLoader.class);

    private static final Bundle bundle = FrameworkUtil.getBundle(ResourceLoader.class);

    private static Path resourcePath;

    static {
        // An empty or missing property leaves resourcePath null, which turns off every filesystem
        // lookup below.
        final String resourcePathString = PluginProperties.get("resourcePath");
        if (resourcePathString == null || resourcePathString.isEmpty()) {
            resourcePath = null;
        } else {
            resourcePath = Paths.get(resourcePathString);
            logger.warn("Trying to find resources on filesystem path {}, THIS SHOULD NOT BE ENABLED ON A PRODUCTION-SYSTEM!", resourcePathString);
        }
    }

    public static Set<String> listFilesFromFileSystem(String pathString) {
        Set<String> filenames = new HashSet<>();
        if (resourcePath != null) {
            // Names are made relative to resourcePath, not to pathString. A missing directory logs
            // at debug only and yields an empty set.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(resourcePath.resolve(pathString))) {
                for (Path path : dirStream) {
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

    public static List<String> listFiles(String path) {
        Set<String> filenameSet;
        if (resourcePath == null) {
            filenameSet = new HashSet<>();
        } else {
            filenameSet = listFilesFromFileSystem(path);
        }
        
        // The bundle is consulted even when the filesystem found files, and a null enumeration
        // throws. A path that exists only on disk therefore still fails.
        Enumeration<String> pathEnumeration = bundle.getEntryPaths(path);

        if (pathEnumeration == null) {
            throw new ResourceNotFoundException(path);
        }

        String filename;
        while (pathEnumeration.hasMoreElements()) {
            filename = pathEnumeration.nextElement();
            // Bundle entry paths for directories end in "/" and are skipped. Filesystem entries
            // are not filtered this way.
            if (!filename.endsWith("/")) { // filter directories
                filenameSet.add(filename);
            }
        }
        return new ArrayList<>(filenameSet);
    }

    public static String loadFromFileSystem(String filename) {
        if (resourcePath != null) {
            Path pathToFile = resourcePath.resolve(filename);
            if (!Files.exists(pathToFile) || !Files.isReadable(pathToFile)){
                logger.debug("{} does not exist is not readable, returning null", filename);
                return null;
            }
            if (logger.isWarnEnabled()) { logger.warn("Loading {} from filesystem", pathToFile.toAbsolutePath()); }
            try (Scanner scanner = new Scanner(Files.newInputStream(pathToFile))) {
                // The "\A" delimiter matches only at input start, so next() returns the whole
                // stream as one token. An empty file has no token and yields "".
                scanner.useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            } catch (Exception e) {
                logger.warn("Unexpected Exception reading {}, returning null", filename, e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static String load(String filename) {
        // A filesystem copy wins over the bundle entry. null from loadFromFileSystem means the
        // lookup falls back to the bundle.
        String fromFile = loadFromFileSystem(filename);
        if (fromFile != null) {
            return fromFile;
        }

        URL entryUrl = bundle.getEntry(filename);
        if (entryUrl == null) {
            throw new ResourceNotFoundException(filename);
        }

        try (
                Scanner scanner = new Scanner(entryUrl.openStream())) {
            scanner.useDelimiter("\\A");
    
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            throw new LoadingFailedException(filename, e);
        }
    }

    public static boolean exists(String filename) {
        // Checks only the bundle, so a file present only under resourcePath reports false.
        return bundle.getEntry(filename) != null;
    }

    public static String stripPath(String filename) {
        // The greedy match removes everything up to the last slash: "a/b/c.txt" becomes "c.txt".
        return filename.replaceAll(".*/", "");
    }

    public static String stripExtension(String filename) {
        // Removes the last dot and what follows: "c.tar.gz" becomes "c.tar". On "a.b/c" the match
        // crosses the slash and leaves "a", which is why stripPathAndExtension strips the path
        // first.
        return filename.replaceAll("\\.[^.]*$", ""); // remove extension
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

    /**
     * Extends LoadingFailedException, so catching the parent also covers a missing bundle entry.
     */
    public static class ResourceNotFoundException extends LoadingFailedException {

        public ResourceNotFoundException(String path) {
            super("Resource was not found at " + path);
        }
    }

}
