package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.usersync.spi.ConnectorConfiguration;

/**
 * Covers the products that need no changed defaults (all but Bitbucket). Bitbucket has its own provider, so exactly
 * one implementation exists for each product.
 */
@JiraComponent
@ConfluenceComponent
@BambooComponent
@FecruComponent
public class NoOpApplicationDefaultConfigProvider implements PlatformSpecificConfigDefaultsProvider {

    @Override
    public void applyDefaults(ConnectorConfiguration config) {
    }
}
