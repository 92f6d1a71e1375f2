package de.priritor.reconfigure.api;

import java.util.Set;

/**
 * Basic information about the host application, shown in the admin page and the support information.
 */
public interface ApplicationInformation {

    /**
     * The detected host product. A host outside the listed products is reported as OTHER.
     */
    Application getApplication();

    String getApplicationDisplayName();

    String getApplicationVersion();

    String getApplicationBaseUrl();

    String getApplicationContextPath();

    String getApplicationLoginUrl();

    String getApplicationServerId();

    Set<SubApplication> getSubApplications();

    /** The host products. */
    enum Application {
        JIRA,
        CONFLUENCE,
        BITBUCKET,
        BAMBOO,
        FECRU,
        CROWD,
        /**
         * Covers every host that has no constant of its own.
         */
        OTHER
    }

    /** Products installed on top of the host, so far only on Jira. */
    enum SubApplication {
        JIRA_SERVICE_DESK,
        JIRA_SOFTWARE
    }
}
