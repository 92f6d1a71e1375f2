/*
 * Copies the values from the plugin, its licence and the request into final fields once, in the
 * constructor, so later changes to the licence or request do not show. Each source may be null. A
 * missing plugin leaves its three fields null. A missing licence gives type NONE, null optional
 * values and false for both licence flags. A missing request leaves the URL null.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.priritor.reconfigure.api.PluginInformation;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Key, name, version and vendor of the plugin, its licence as the host's licence manager keeps it, and the URL of
 * the request.
 */
public class PluginInformationImpl implements PluginInformation {
    private final String pluginKey;
    private final String pluginName;
    private final String pluginVersion;
    private final String pluginVendor;
    /**
     * String form of the licence type, or NONE when no licence was given.
     */
    private final String licenseType;
    private final String licenseEdition;
    /**
     * toString of the expiry date the licence reports, or null when it has none.
     */
    private final String maintenanceExpires;
    private final String supportEntitlementNumber;
    private final boolean evaluationLicense;
    private final boolean validLicense;
    private final String requestUrl;

    /**
     * @param pluginKey the plugin key
     * @param plugin the installed plugin, null if the host does not know it
     * @param license the licence, null if there is none
     * @param request the current request, may be null
     */
    public PluginInformationImpl(final String pluginKey, @Nullable final Plugin plugin,
                                 @Nullable final PluginLicense license, @Nullable final HttpServletRequest request) {
        this.pluginKey = pluginKey;
        // These three fields stay null when the plugin is null; the key alone still identifies it.
        this.pluginName = plugin == null ? null : plugin.getName();
        this.pluginVersion = plugin == null ? null : plugin.getPluginInformation().getVersion();
        this.pluginVendor = plugin == null ? null : plugin.getPluginInformation().getVendorName();
        // String.valueOf turns the licence type into its string form; the literal NONE marks the
        // absence of a licence.
        this.licenseType = license == null ? "NONE" : String.valueOf(license.getLicenseType());
        // Both parts of the test are needed: with no licence or no edition set, the field is null
        // instead of an empty value.
        this.licenseEdition = license == null || !license.getEdition().isDefined()
                ? null : String.valueOf(license.getEdition().get());
        this.maintenanceExpires = license == null || !license.getMaintenanceExpiryDate().isDefined()
                ? null : license.getMaintenanceExpiryDate().get().toString();
        this.supportEntitlementNumber = license == null || !license.getSupportEntitlementNumber().isDefined()
                ? null : license.getSupportEntitlementNumber().get();
        // Both licence flags are false without a licence, so "no licence" and "invalid licence"
        // look alike here; licenseType tells them apart.
        this.evaluationLicense = license != null && license.isEvaluation();
        this.validLicense = license != null && license.isValid();
        // getRequestURL yields the URL without the query string.
        this.requestUrl = request == null ? null : request.getRequestURL().toString();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getPluginVendor() {
        return pluginVendor;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getLicenseEdition() {
        return licenseEdition;
    }

    public String getMaintenanceExpires() {
        return maintenanceExpires;
    }

    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public boolean isEvaluationLicense() {
        return evaluationLicense;
    }

    public boolean isValidLicense() {
        return validLicense;
    }

    public String getRequestUrl() {
        return requestUrl;
    }
}
