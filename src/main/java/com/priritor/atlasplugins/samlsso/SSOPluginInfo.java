/*
 * Collects diagnostic facts about the installed plugin into a bean that is serialized for output:
 * plugin key and version, host application name and version, license details, canonical base URL
 * and the current request URL. fill reads the license manager, application properties, plugin
 * accessor and optional request, and writes placeholder strings where data is absent. The
 * annotated getters then expose the stored values.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.joda.time.DateTime;

@XmlAccessorType(XmlAccessType.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SSOPluginInfo {
    private String pluginKey;
    private String version;
    private String hostApplication;
    private String hostApplicationVersion;
    private String licenseType;
    private String licenseSize;
    private String maintenanceExpires;
    private String supportEntitlementNumber;
    private String baseUrl;
    private String requestUrl;
    private String evaluationLicense;

    /**
     * Leaves every field null; JAXB-style binding needs this no-argument constructor.
     */
    public SSOPluginInfo() {
    }

    public SSOPluginInfo(final ApplicationProperties applicationProperties, final PluginLicenseManager licenseManager, final PluginAccessor pluginAccessor, final HttpServletRequest request) {
        this();
        this.fill(applicationProperties, licenseManager, pluginAccessor, request);
    }

    /**
     * Can be called again on an existing instance; each call overwrites the fields with values
     * read from its arguments.
     */
    public void fill(final ApplicationProperties applicationProperties, final PluginLicenseManager licenseManager, final PluginAccessor pluginAccessor, final HttpServletRequest request) {
        this.pluginKey = licenseManager.getPluginKey();
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            this.licenseType = license.getLicenseType().toString();
            if (license.getEdition().isDefined()) {
                this.licenseSize = license.getEdition().get().toString();
            } else {
                // A license without an edition is reported as "UNLIMITED".
                this.licenseSize = "UNLIMITED";
            }
            if (license.getMaintenanceExpiryDate().isDefined()) {
                // The expiry date is cast to a Joda DateTime, and its toString gives an ISO-8601
                // timestamp.
                this.maintenanceExpires = ((DateTime) license.getMaintenanceExpiryDate().get()).toString();
            } else {
                this.maintenanceExpires = "NEVER";
            }
            if (license.getSupportEntitlementNumber().isDefined()) {
                this.supportEntitlementNumber = license.getSupportEntitlementNumber().get();
            } else {
                this.supportEntitlementNumber = "UNDEFINED";
            }
            this.evaluationLicense = String.valueOf(license.isEvaluation());
        } else {
            // Without any license, the type, size and expiry become "NONE" and the evaluation flag
            // becomes "UNDEFINED".
            this.licenseType = "NONE";
            this.licenseSize = "NONE";
            this.evaluationLicense = "UNDEFINED";
            this.maintenanceExpires = "NONE";
        }
        // Uses the canonical base URL rather than one derived from the request.
        this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);

        // The request is optional; a null request is recorded as "UNDEFINED" instead of failing.
        if (request != null) {
            this.requestUrl = request.getRequestURL().toString();
        } else {
            this.requestUrl = "UNDEFINED";
        }
        // Finds the plugin by the key the license manager reports, so the version shown belongs to
        // the same plugin the license data describes.
        Plugin plugin = pluginAccessor.getPlugin(this.pluginKey);
        PluginInformation pluginInfo = plugin.getPluginInformation();


        this.version = pluginInfo.getVersion();
        this.hostApplication = applicationProperties.getDisplayName();
        this.hostApplicationVersion = applicationProperties.getVersion();
    }

    @XmlElement
    public String getPluginKey() {
        return pluginKey;
    }

    @XmlElement
    public String getPluginVersion() {
        return version;
    }

    @XmlElement
    public String getHostApplication() {
        return hostApplication;
    }

    @XmlElement
    public String getHostApplicationVersion() {
        return hostApplicationVersion;
    }

    @XmlElement
    public String getLicenseType() {
        return licenseType;
    }

    @XmlElement
    public String getLicenseSize() {
        return licenseSize;
    }

    @XmlElement
    public String getMaintenanceExpires() {
        return maintenanceExpires;
    }

    @XmlElement
    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    @XmlElement
    public String getBaseUrl() {
        return baseUrl;
    }

    @XmlElement
    public String getRequestUrl() {
        return requestUrl;
    }

    @XmlElement
    public String getIsEvaluationLicense() {
        return evaluationLicense;
    }
}
