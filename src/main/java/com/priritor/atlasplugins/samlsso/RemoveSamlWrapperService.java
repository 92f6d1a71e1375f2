/*
 * Uninstalls the plugin with key SAML_WRAPPER_PLUGIN_KEY, if it is installed, the first time a
 * plugin-enabled event reaches this component. The constructor registers the component with the
 * event publisher, and the handler unregisters it straight away, so the handler runs at most once
 * per instance, whichever plugin the event names. Failure to uninstall is logged as a warning and
 * not rethrown.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Methods to uninstall the SamlWrapper Plugin after SSO Suite has been installed/reinstalled
 * and enabled for the first time.
 */
@Component
public class RemoveSamlWrapperService {
    private static final Logger logger = LoggerFactory.getLogger(RemoveSamlWrapperService.class);
    private static final String SAML_WRAPPER_PLUGIN_KEY = "com.priritor.samlwrapper-plugin";

    private final EventPublisher eventPublisher;
    private final PluginAccessor pluginAccessor;
    private final PluginController pluginController;

    @Autowired
    public RemoveSamlWrapperService(@ComponentImport EventPublisher eventPublisher,
                                    @ComponentImport PluginAccessor pluginAccessor,
                                    @ComponentImport PluginController pluginController) {
        this.eventPublisher = eventPublisher;
        // Registering in the constructor means the listener is in place before any enable event
        // can arrive.
        eventPublisher.register(this); //this only has an effect, if there is actually an event

        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
    }

    @EventListener
    public void removeSamlWrapperAfterBeingEnabled(PluginEnabledEvent pluginEnabledEvent) {
        // Unregistering comes first, so a failed uninstall is not retried on later events; the
        // event's plugin is not checked, so any plugin being enabled triggers this.
        eventPublisher.unregister(this);

        Plugin samlWrapperPlugin = pluginAccessor.getPlugin(SAML_WRAPPER_PLUGIN_KEY);
        // getPlugin returning null is taken to mean the plugin is not installed, and nothing more
        // is done.
        if (samlWrapperPlugin == null) {
            logger.debug("{} seems not to be installed, done here.", SAML_WRAPPER_PLUGIN_KEY);
        } else {
            logger.debug("Uninstalling {}", SAML_WRAPPER_PLUGIN_KEY);
            try {
                pluginController.uninstall(samlWrapperPlugin);
                logger.info("Uninstalled {}", SAML_WRAPPER_PLUGIN_KEY);
            } catch (PluginException e) {
                // Only PluginException is caught here; any other exception from uninstall
                // propagates to the caller.
                logger.warn("Uninstalling {} failed.", SAML_WRAPPER_PLUGIN_KEY, e);
            }
        }
    }

}
