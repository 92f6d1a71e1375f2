/*
 * Chooses the default identity provider as the running IdP configuration with the lowest weight,
 * scanning all configurations once.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultIdpSelector {
    private static final Logger logger = LoggerFactory.getLogger(DefaultIdpSelector.class);
    private final RunningConfiguration pluginConfiguration;

    @Autowired
    public DefaultIdpSelector(RunningConfiguration runningConfiguration) {
        this.pluginConfiguration = runningConfiguration;
    }

    public int getDefaultIdPId() {
        // Starts at Integer.MAX_VALUE so the first configuration always replaces it. With no
        // configurations, id 1 is returned and that maximum weight is logged.
        int minWeight = Integer.MAX_VALUE;
        int idpId = 1;
        for (CommonRunningIdpConfiguration cfg : pluginConfiguration.getRunningIdPConfigurations()) {
            // Strict less-than means ties keep the earlier entry. Weights 5, 2, 2 on ids 1, 2, 3
            // select id 2.
            if (cfg.getWeight() < minWeight) {
                minWeight = cfg.getWeight();
                idpId = cfg.getId();
            }
        }
        logger.debug("Default idp is {} with weight {}", idpId, minWeight);
        return idpId;
    }
}
