package de.priritor.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Reads text resources that ship with the app.
 */
public final class ClasspathUtil {

    private ClasspathUtil() {
    }

    /**
     * Reads a resource as UTF-8 text. The path is absolute on the classpath, e.g. "/defaults/page.html" (a missing
     * leading "/" is the same path).
     *
     * @return the text, or null if there is no such resource
     */
    @Nullable
    public static String readFromClasspath(String path) {
        // Class.getResourceAsStream reads a path without a leading "/" relative to this class's
        // package, so the slash is added to keep it absolute.
        final String absolutePath = path.startsWith("/") ? path : "/" + path;
        try (InputStream is = ClasspathUtil.class.getResourceAsStream(absolutePath)) {
            if (is == null) {
                return null;
            }
            // The whole resource is read into memory at once.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading " + absolutePath + " from the classpath failed", e);
        }
    }
}
