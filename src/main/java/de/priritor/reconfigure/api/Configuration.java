package de.priritor.reconfigure.api;

/**
 * A configuration that a {@link ConfigurationService} reads, validates and stores.
 */
public interface Configuration {
    /**
     * The one member every configuration type must provide.
     */
    int getVersion();
}
