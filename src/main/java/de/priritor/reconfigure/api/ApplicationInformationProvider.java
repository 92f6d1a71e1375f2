package de.priritor.reconfigure.api;

/**
 * Gives information about the host application.
 */
public interface ApplicationInformationProvider {

    /**
     * @param frontendUrl the URL of the page the login URL should return to
     * @return the application information
     */
    ApplicationInformation getApplicationInformation(String frontendUrl);

    /**
     * @param frontendUrl the URL of the page the login URL should return to
     * @param isSupportInfo true if the information goes into the support information
     * @return the application information
     */
    ApplicationInformation getApplicationInformation(String frontendUrl, boolean isSupportInfo);

    /**
     * @return the information that can change while the application runs, read anew on each call
     */
    MutableApplicationInformation getMutableApplicationInformation();

    /**
     * @return true if the host allows collecting analytics
     */
    boolean canCollectAnalytics();
}
