/*
 * Configuration contract for the directory connector: it adds domain, customer id and page size to
 * the OAuth settings and is deserialised as GSuiteConnectorConfigurationImpl.
 */
package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.OAuthConnectorConfiguration;

@JsonDeserialize(as = GSuiteConnectorConfigurationImpl.class)
public interface GSuiteConnectorConfiguration extends OAuthConnectorConfiguration {

  public String getDomain();

  public String getCustomerId();

  public int getBatchSize();
}
