/*
 * Supplies application information to the REST layer and is registered as a component in several
 * host products and exported as an OSGi service. The constructor stores the injected platform
 * services and looks up the optional AnalyticsConfigService once through the OSGi container. Each
 * call to the information methods builds a new value object from those services, so nothing is
 * cached between calls. Whether analytics may be collected is passed on to the analytics service
 * when it was found, and is false otherwise.
 */
package de.priritor.reconfigure;

import com.atlassian.analytics.api.services.AnalyticsConfigService;
import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.license.LicenseHandler;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.reconfigure.api.ApplicationInformation;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.MutableApplicationInformation;
import de.priritor.reconfigure.readonlymode.ReconfigureReadOnlyModeDetector;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
@ExportAsService
public class DefaultApplicationInformationProvider implements ApplicationInformationProvider
{
    private static final Logger logger = LoggerFactory.getLogger(DefaultApplicationInformationProvider.class);
    private final ApplicationProperties applicationProperties;
    private final LoginUriProvider loginUriProvider;
    private final AtlasCompatApiFactory atlasCompatApiFactory;
    private final ReconfigureReadOnlyModeDetector readOnlyModeDetector;
    private final LicenseHandler licenseHandler;
    /**
     * Fixed at construction; if the analytics service was not available then, it stays empty for
     * the lifetime of this instance.
     */
    private final Optional<AnalyticsConfigService> analyticsConfigService;

    @Inject
    public DefaultApplicationInformationProvider(@ComponentImport ApplicationProperties applicationProperties, @ComponentImport LoginUriProvider loginUriProvider, @ComponentImport LicenseHandler licenseHandler, AtlasCompatApiFactory atlasCompatApiFactory, ReconfigureReadOnlyModeDetector readOnlyModeDetector)
    {
        this.applicationProperties = applicationProperties;
        this.loginUriProvider = loginUriProvider;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.readOnlyModeDetector = readOnlyModeDetector;
        this.licenseHandler = licenseHandler;
        this.analyticsConfigService = loadAnalyticsConfigService();
    }

    @Nonnull
    private Optional<AnalyticsConfigService> loadAnalyticsConfigService()
    {
        logger.debug("Trying to load AnalyticsConfigService");
        // The static locator may return null, which is handled below as a missing container.
        OsgiContainerManager osgiContainerManager = ComponentLocator.getComponent(OsgiContainerManager.class);
        if (osgiContainerManager == null)
        {
            logger.debug("Could not load AnalyticsConfigService because OsgiContainerManager is not available");
            return Optional.empty();
        }
        // The tracker is requested by the interface's fully qualified name, so the lookup works
        // through the container rather than through direct injection.
        ServiceTracker<?, ?> serviceTracker = osgiContainerManager.getServiceTracker("com.atlassian.analytics.api.services.AnalyticsConfigService");
        if (serviceTracker == null)
        {
            logger.debug("Could not load AnalyticsConfigService because ServiceTracker is not available");
            return Optional.empty();
        }
        // getService returns null when no matching service is currently tracked; this is the third
        // way the lookup can end empty.
        Object service = serviceTracker.getService();
        if (service == null)
        {
            logger.debug("Could not load AnalyticsConfigService because ServiceTracker did not return the service");
            return Optional.empty();
        }
        logger.debug("AnalyticsConfigService seems to be available");
        // The tracked object is cast to the analytics interface; this is the only branch that
        // yields a present Optional.
        return Optional.of((AnalyticsConfigService) service);
    }

    @Override
    public ApplicationInformation getApplicationInformation(String frontendUrl)
    {
        // Delegates like the two-argument variant but always passes false for isSupportInfo; the
        // support endpoint uses the other variant with true.
        return new ApplicationInformationImpl(this.applicationProperties, this.atlasCompatApiFactory, this.loginUriProvider, this.licenseHandler, frontendUrl, false);
    }

    @Override
    public ApplicationInformation getApplicationInformation(String frontendUrl, boolean isSupportInfo)
    {
        return new ApplicationInformationImpl(this.applicationProperties, this.atlasCompatApiFactory, this.loginUriProvider, this.licenseHandler, frontendUrl, isSupportInfo);
    }

    @Override
    public MutableApplicationInformation getMutableApplicationInformation()
    {
        // The read-only state is queried from the detector on every call, so each result reflects
        // the mode at that moment.
        return new MutableApplicationInformationImpl(this.readOnlyModeDetector.isReadOnlyMode());
    }

    @Override
    public boolean canCollectAnalytics()
    {
        if (analyticsConfigService.isPresent())
        {
            return analyticsConfigService.get().canCollectAnalytics();
        }
        else
        {
            // When the service is absent this logs at error level on every call and answers false,
            // so analytics are treated as not allowed.
            logger.error("Could not detect if analytics can be collected because AnalyticsConfigService is not present");
            return false;
        }
    }
}
