/*
 * Builds a fixed snapshot of facts about the host application in the constructor and exposes it
 * through read-only getters, annotated for Jackson auto-detection. The platform id selects the
 * application kind and display name. On Jira only, an optional compatibility API is asked whether
 * the service desk and software sub-applications are installed. Version, canonical base URL,
 * relative context path and server id come straight from the SAL services, and a login URL is
 * derived from the optional frontend URL.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.reconfigure.api.ApplicationInformation;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains basic information about the application.
 */
@JsonAutoDetect
public class ApplicationInformationImpl implements ApplicationInformation {
    
    private static final Logger logger = LoggerFactory.getLogger(ApplicationInformationImpl.class);
    
    private final Application application;
    /**
     * Empty on every platform but Jira, and held as an unmodifiable view.
     */
    private final Set<SubApplication> subApplications;
    private final String applicationDisplayName;
    private final String applicationVersion;
    private final String applicationBaseUrl;
    private final String applicationContextPath;
    private final String applicationLoginUrl;
    private final String applicationServerId;
    
    /**
     * Constructor for ApplicationInformationImpl
     * 
     * @param applicationProperties applicationProperties
     * @param atlasCompatApiFactory atlasCompatApiFactory
     * @param loginUriProvider loginUriProvider
     * @param licenseHandler licenseHandler
     * @param frontendUrl frontendUrl
     * @param isSupportInfo isSupportInfo
     */
    public ApplicationInformationImpl(final ApplicationProperties applicationProperties, final AtlasCompatApiFactory atlasCompatApiFactory, final LoginUriProvider loginUriProvider, final LicenseHandler licenseHandler, final String frontendUrl, final boolean isSupportInfo) {
        // Filled only inside the Jira branch, then wrapped read-only below.
        final Set<SubApplication> subApplicationSet = new HashSet<>();
        
        switch(applicationProperties.getPlatformId()) {
            case "jira":
                application = Application.JIRA;
                applicationDisplayName = "Jira";
                // When the Jira API is absent the set stays empty. Both checks share one try
                // block, so a failure in the first skips the second, while a failure in the second
                // keeps any service desk entry already added.
                atlasCompatApiFactory.getJiraPlatformApi().ifPresent(api -> {
                    try {
                        if(api.isApplicationInstalled("jira-servicedesk"))
                            subApplicationSet.add(SubApplication.JIRA_SERVICE_DESK);
                        if(api.isApplicationInstalled("jira-software"))
                            subApplicationSet.add(SubApplication.JIRA_SOFTWARE);
                    } catch(AtlasCompatApiException e) {
                        logger.warn("Checking for installed applications failed", e);
                    }
                });
                break;
            case "conf":
                application = Application.CONFLUENCE;
                applicationDisplayName = "Confluence";
                break;
            case "bitbucket":
                application = Application.BITBUCKET;
                applicationDisplayName = "Bitbucket";
                break;
            case "bamboo":
                application = Application.BAMBOO;
                applicationDisplayName = "Bamboo";
                break;
            case "fisheye":
                application = Application.FECRU;
                applicationDisplayName = "Fisheye/Crucible";
                break;
            case "crowd":
                application = Application.CROWD;
                applicationDisplayName = "Crowd";
                break;
            // Unrecognised platform ids fall back to OTHER, using the display name the host
            // reports.
            default:
                application = Application.OTHER;
                applicationDisplayName = applicationProperties.getDisplayName();
                break;
        }
        
        subApplications = Collections.unmodifiableSet(subApplicationSet);
        
        applicationVersion = applicationProperties.getVersion();
        applicationBaseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        // RELATIVE mode gives the base URL without scheme and host, and that relative form is
        // stored as the context path.
        applicationContextPath = applicationProperties.getBaseUrl(UrlMode.RELATIVE);
        applicationServerId = licenseHandler.getServerId();
        // With no frontend URL there is no login URL. For support info the frontend URL is the
        // unchanged login target; otherwise the literal query ?QUERYPLACEHOLDER is appended first,
        // so .../servlet/abc becomes .../servlet/abc?QUERYPLACEHOLDER before getLoginUri is
        // called.
        if(frontendUrl == null) {
            applicationLoginUrl = null;
        } else if(isSupportInfo) {
            applicationLoginUrl = loginUriProvider.getLoginUri(URI.create(frontendUrl)).toASCIIString();
        } else {
            applicationLoginUrl = loginUriProvider.getLoginUri(URI.create(frontendUrl + "?QUERYPLACEHOLDER")).toASCIIString();
        }
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public String getApplicationDisplayName() {
        return applicationDisplayName;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public String getApplicationBaseUrl() {
        return applicationBaseUrl;
    }

    @Override
    public String getApplicationContextPath() {
        return applicationContextPath;
    }

    @Override
    public String getApplicationLoginUrl() {
        return applicationLoginUrl;
    }

    @Override
    public String getApplicationServerId() {
        return applicationServerId;
    }

    @Override
    public Set<SubApplication> getSubApplications() {
        // Returns the unmodifiable view, so a caller's attempt to add or remove an entry throws
        // UnsupportedOperationException.
        return subApplications;
    }

}
