/*
 * Finds the directory Bamboo uses as its shared home and exposes it through SharedHomeProvider.
 * The constructor picks the directory once, and getSharedHome returns that choice on every call.
 * If the BambooHomeLocator lookup throws, returns null, or gives no shared path, the local home
 * directory from HomeLocator is used instead. The log message in getLocalHome therefore appears
 * whenever this fallback is taken.
 */
package de.priritor.usersync.impl.bamboo;

import com.atlassian.bamboo.setup.BambooHomeLocator;
import com.atlassian.config.HomeLocator;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.usersync.api.SharedHomeProvider;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BambooComponent
public class BambooSharedHomeProvider implements SharedHomeProvider
{
    private static final Logger logger = LoggerFactory.getLogger(BambooSharedHomeProvider.class);
    private File sharedHome;

    public BambooSharedHomeProvider()
    {
        BambooHomeLocator bambooHomeLocator = null;
        // An exception here is caught, and the fallback is used rather than failing the
        // component's creation.
        try {
            bambooHomeLocator = ComponentLocator.getComponent(BambooHomeLocator.class);
        } catch (Exception e) {
            sharedHome = getLocalHome();
        }
        if (bambooHomeLocator == null) {
            sharedHome = getLocalHome();
        } else {
            String sharedHomePath = bambooHomeLocator.getSharedHomePath();
            if (sharedHomePath == null) {
                sharedHome = getLocalHome();
            } else {
                logger.debug("Path to shared home is {}", sharedHomePath);
                sharedHome = new File(sharedHomePath);
            }
        }
    }

    /**
     * The fallback relies on HomeLocator being available, because its result is dereferenced
     * without a null check.
     */
    private File getLocalHome()
    {
        HomeLocator fallbackLocator = ComponentLocator.getComponent(HomeLocator.class);
        File localHome = new File(fallbackLocator.getHomePath());
        logger.debug("Locating Shared Home failed, using local home {}", localHome.getAbsolutePath());
        return localHome;
    }

    @Override
    public File getSharedHome()
    {
        return sharedHome;
    }
}
