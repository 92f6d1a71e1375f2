package com.priritor.samlwrapper.api.tracker;

/**
 * Keeps the trackers. The SAML engine finds the tracker of an answer through it by the id it put into
 * its request.
 */
public interface SAMLAuthenticationTrackerRepository<T extends SAMLAuthenticationTracker> {

    enum OrderBy { CREATED, LAST_MODIFIED }

    /**
     * Only asks whether a tracker with this id is kept.
     */
    boolean has(String id);

    /**
     * @return the tracker, a new one with this id when it is missing and createIfMissing is set, else null
     */
    T get(String id, boolean createIfMissing);

    T create();

    /**
     * Removes the trackers older than maxAgeInSeconds; -1 removes all.
     */
    void cleanup(int maxAgeInSeconds);
}
