package de.priritor.reconfigure.frontenddefinition;

import de.priritor.commons.license.PluginProperties;
import de.priritor.reconfigure.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>StringLoader is a base class that provides a loading function for a key, which is usually a filename.
 * This class exists so that a single StringLoader can be used both for classpath resources and filesystem resources,
 * thus reducing source duplication for any code using a StringLoader. Use {@link #create()} to get a new StringLoader,
 * which is a {@link FileAndThenClassPathStringLoader} if a filesystem path is configured, or a
 * {@link ClassPathStringLoader} if it is not.</p>
 */
public abstract class StringLoader {

    /**
     * Warn level is used for filesystem loading so that overrides from outside the classpath show
     * up in the logs.
     */
    private static final Logger logger = LoggerFactory.getLogger(StringLoader.class);

    /**
     * Loads the string from the location given by {@code identifier}, which represents a classpath resource or
     * filesystem path, depending on the subtype.
     * @param identifier the identifier, a classpath resource or filesystem path, depending on the subtype.
     * @return the String
     */
    public abstract String load(final String identifier);

    /**
     * <p>Gets a new StringLoader, which should be used to load the frontend definition.</p>
     * <p>If the plugin property {@code frontendDefinitionPath} is set, files are loaded from that file system path
     * if readable, otherwise from the classpath.</p>
     * @return a new StringLoader
     */
    public static StringLoader create() {
        // Classpath lookups are rooted at "/", so identifiers are resolved as "/" plus the
        // filename.
        return create("/", PluginProperties.get("frontendDefinitionPath"));
    }

    /**
     * Creates a StringLoader.
     * @param classpathBase the base path on the classpath, defaults to {@code /} if null
     * @param filesystemBase the optional file system path, may be null
     * @return the StringLoader instance
     */
    public static StringLoader create(@Nullable String classpathBase, @Nullable final String filesystemBase) {
        if (classpathBase == null) {
            classpathBase = "/";
        }
        // An empty property is treated as unset, so only the classpath is used.
        if (filesystemBase != null && !filesystemBase.isEmpty()) {
            logger.warn("Loading files from {} if available", filesystemBase);
            return new FileAndThenClassPathStringLoader(classpathBase, filesystemBase);
        } else {
            return new ClassPathStringLoader(classpathBase);
        }
    }

    /**
     * Always attempts to read from file system, and if such a file cannot be read, attempts to read from classpath.
     */
    public static class FileAndThenClassPathStringLoader extends StringLoader {

        /**
         * The file system path to work with.
         */
        private final String fileSystemBasePath;
        /**
         * The classpath base is also appended to the filesystem path, so files are looked up under
         * filesystemBase plus basePath.
         */
        private final String basePath;

        /**
         * Assigns the classpath and filesystem base path.
         * @param basePath classpath base, must be set
         * @param fileSystemBasePath filesystem base, must be set
         */
        public FileAndThenClassPathStringLoader(final String basePath, final String fileSystemBasePath) {
            this.basePath = basePath;
            this.fileSystemBasePath = fileSystemBasePath;
        }

        /**
         * First of all, attempt to load the file from the filesystem in {@link #fileSystemBasePath}. If this cannot
         * be read, attempt to load the file from the {@link #basePath} in the classpath.
         * @param filePart the file to be read
         * @return file contents
         */
        @Override
        public String load(final String filePart) {
            // The normalized base is the boundary; identifiers containing ".." that resolve
            // outside it are not read from disk.
            final Path baseDirectory = Paths.get(fileSystemBasePath, basePath).toAbsolutePath().normalize();
            final Path pathToFile = Paths.get(fileSystemBasePath, basePath, filePart);
            // Escaping paths fall through to the classpath instead of failing.
            if (!pathToFile.toAbsolutePath().normalize().startsWith(baseDirectory)) {
                logger.warn("Not reading {} from file system, it is outside of {}", filePart, baseDirectory);
            } else if (pathToFile.toFile().canRead()) {
                logger.warn("Loading {} from file {}", filePart, pathToFile);
                try {
                    // Bytes are decoded with the platform default charset.
                    return new String(Files.readAllBytes(pathToFile));
                } catch (IOException e) {
                    logger.warn("Failed to read data from {}, trying to read from classpath", pathToFile, e);
                }
            } else {
                logger.debug("Could not read file {}", pathToFile);
            }
            logger.debug("Reading {} from classpath", filePart);
            // The classpath is the fallback on any failure; what it returns when the resource is
            // absent depends on Utils.readFromClasspath.
            final String data = Utils.readFromClasspath(basePath + filePart);
            return data;
        }
    }

    /**
     * Always loads from classpath
     */
    public static class ClassPathStringLoader extends StringLoader {

        /**
         * Base path in the classpath.
         */
        private final String basePath;

        /**
         * Constructor. Base path must not be null
         * @param basePath the base path in the classpath
         */
        public ClassPathStringLoader(final String basePath) {
            super();
            this.basePath = basePath;
        }

        /**
         * Loads the file from the classpath.
         * @param filePart the file to be read, appended to the base path and passed on to
         * {@link Utils#readFromClasspath(String) }.
         * @return file contents
         */
        @Override
        public String load(final String filePart) {
            // The base and the part are joined by plain concatenation, so the base needs a
            // trailing slash, e.g. "/" plus "a.json" gives "/a.json".
            return Utils.readFromClasspath(basePath + filePart);
        }
    }

}
