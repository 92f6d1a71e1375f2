package de.priritor.reconfigure.api;

/**
 * Marker for a configuration that a {@link ConfigurationService} reads, validates and stores.
 */
public interface Configuration {
}
