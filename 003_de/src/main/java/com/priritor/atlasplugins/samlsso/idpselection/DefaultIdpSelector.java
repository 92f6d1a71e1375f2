/*
 * Picks the default IdP: the running IdP configuration with the lowest weight, read from the
 * injected RunningConfiguration on each call.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningIdPConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Selects the default idp
 */
@Component
public class DefaultIdpSelector {
	private final static Logger logger = LoggerFactory.getLogger(DefaultIdpSelector.class);
	private final RunningConfiguration pluginConfiguration;

	@Autowired
	public DefaultIdpSelector(RunningConfiguration runningConfiguration) {
		this.pluginConfiguration = runningConfiguration;
	}

	/**
	* @return The id of the default Idp
	 */
	public int getDefaultIdPId() {
		int minWeight = Integer.MAX_VALUE;
		// With no configurations the loop never runs, so id 1 is returned and logged with weight
		// Integer.MAX_VALUE.
		int idpId = 1;
		for (RunningIdPConfiguration cfg : this.pluginConfiguration.getRunningIdPConfigurations()) {
			// Strict less-than keeps the first of equal lowest weights: weights 5, 2, 2 for ids 1,
			// 2, 3 give id 2.
			if (cfg.getWeight() < minWeight) {
				minWeight = cfg.getWeight();
				idpId = cfg.getId();
			}
		}
		logger.debug("Default idp is {} with weight {}", idpId, minWeight);
		return idpId;
	}

}
