// Example host: the OSGi framework's answer to FrameworkUtil.getBundle(class): for the add-on's classes its bundle, whose entries
// are the resources on the host's class path (getEntry, getEntryPaths); other bundle calls are not supported.
package examplehost;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;
import java.util.TreeSet;
import java.util.jar.JarFile;

/**
 * Answers FrameworkUtil bundle lookups for classes under the add-on's two package prefixes with
 * one proxy Bundle, whose getEntry and getEntryPaths read the host's class path. Unlike a bundle
 * from an OSGi framework, any Bundle method other than those, getSymbolicName, hashCode, equals
 * and toString throws UnsupportedOperationException.
 */
public class HostBundles implements FrameworkUtilHelper {
    private static final Bundle ADD_ON = (Bundle) Proxy.newProxyInstance(HostBundles.class.getClassLoader(),
            new Class<?>[]{Bundle.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getEntry":
                        return HostBundles.class.getClassLoader().getResource(strip((String) args[0]));
                    case "getEntryPaths":
                        return entryPaths(strip((String) args[0]));
                    case "getSymbolicName":
                        return "add-on";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "add-on bundle";
                    default:
                        throw new UnsupportedOperationException("Bundle." + method.getName());
                }
            });

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        // Libraries on the class path are in no bundle: log4j-api, which POI loads, asks for its own.
        String name = classFromBundle.getName();
        return name.startsWith("com.priritor.") || name.startsWith("de.priritor.") ? Optional.of(ADD_ON) : Optional.empty();
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** The entries directly below a folder, folders ending with "/", or null when there is no such folder. */
    private static Enumeration<String> entryPaths(String path) {
        String folder = path.isEmpty() || path.endsWith("/") ? path : path + "/";
        TreeSet<String> entries = new TreeSet<>();
        try {
            for (URL url : Collections.list(HostBundles.class.getClassLoader().getResources(folder))) {
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File f : files == null ? new File[0] : files) {
                        entries.add(folder + f.getName() + (f.isDirectory() ? "/" : ""));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().map(e -> e.getName())
                                .filter(n -> n.startsWith(folder) && n.length() > folder.length())
                                .map(n -> n.substring(0, n.indexOf('/', folder.length()) < 0 ? n.length() : n.indexOf('/', folder.length()) + 1))
                                .forEach(entries::add);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return entries.isEmpty() ? null : Collections.enumeration(entries);
    }
}
