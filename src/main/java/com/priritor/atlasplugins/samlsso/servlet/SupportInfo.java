/*
 * Support bundle model holding the configuration data and plugin info, serialized to XML field by
 * field. It reports its configuration version from the configuration data. It is the newest model
 * in the versioned chain, so no migration happens from here.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.SSOPluginInfo;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.VersionedSupportInfo;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SupportInfo implements VersionedSupportInfo{
    private static final Logger logger = LoggerFactory.getLogger(SupportInfo.class);
    public ConfigurationData configurationData;
    public SSOPluginInfo ssoPluginInfo;

    /**
     * Left out of XML output, and starts as an empty list.
     */
    @XmlTransient
    public List<AuthenticationTracker> trackers = new ArrayList<AuthenticationTracker>();
    
    @Override
    public int getConfigurationVersion() {
        // Needs configurationData to be set first; otherwise this dereferences null.
        return configurationData.getVersion();
    }

    @Override
    public VersionedSupportInfo migrateToNewerModelVersion() {
        logger.debug("This is the latest version, not migrating.");
        // Returns null instead of a newer model.
        return null;
    }
}
