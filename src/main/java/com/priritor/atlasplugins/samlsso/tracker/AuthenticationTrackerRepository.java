package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.util.List;

/**
 * Query side of the tracker store; find and count take the same filter arguments so a paged list
 * and its total agree.
 */
public interface AuthenticationTrackerRepository extends SAMLAuthenticationTrackerRepository<AuthenticationTracker> {
    /**
     * Find trackers matching the criteria
     * @param start
     * @param maxResults
     * @param orderBy
     * @param ascending
     * @param statuses
     * @param userId
     * @return a list of trackers matching the search options
     */
    List<AuthenticationTracker> find(long createdAfter, long createdBefore, long modifiedAfter, long modifiedBefore,
                                     List<SAMLAuthenticationTracker.Status> statuses, List<SAMLAuthenticationTracker.SamlStatus>  samlStatuses,
                                     SAMLAuthenticationTrackerRepository.OrderBy orderBy, int start, int maxResults, boolean ascending,
                                     String userId);

    /**
     * Count trackers matching the criteria
     * @param createdAfter
     * @param createdBefore
     * @param modifiedAfter
     * @param modifiedBefore
     * @param statuses
     * @param userId
     * @return number of trackers matching
     */
    int count(long createdAfter, long createdBefore, long modifiedAfter, long modifiedBefore,
            List<SAMLAuthenticationTracker.Status> statuses, List<SAMLAuthenticationTracker.SamlStatus>  samlStatuses,
            String userId);

    /**
     * Sets whether exceptions should be caught
     * @param catchExceptions
     */
    void setCatchExceptions(boolean catchExceptions);
}
