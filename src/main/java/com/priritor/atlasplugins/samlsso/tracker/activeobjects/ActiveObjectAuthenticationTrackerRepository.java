/*
 * Stores each authentication tracker as one AoAuthenticationTracker row keyed by TRACKERID. It
 * returns AuthenticationTrackerActiveObjectsProxy objects built from only the id and this
 * repository. find and count share one Filter, which turns optional time bounds, status lists and
 * a user or tracker id into a where clause with matching parameters. cleanup deletes rows by
 * creation time inside a transaction.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the trackers in the active-objects table TRACKER, one row per tracker, and hands out
 * AuthenticationTrackerActiveObjectsProxy instances that read and write their row. New trackers get
 * a random id of 15 upper-case letters and digits.
 */
@Component
public class ActiveObjectAuthenticationTrackerRepository implements AuthenticationTrackerRepository {

    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectAuthenticationTrackerRepository.class);

    public static final int TRACKER_ID_LENGTH = 15;
    private static final char[] ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static final Random RANDOM = new SecureRandom();

    private final ActiveObjects activeObjects;
    /**
     * Volatile, so a value set on one thread is seen by all others. This class only stores the
     * flag and returns it from the getter.
     */
    private volatile boolean catchExceptions = true;

    @Autowired
    public ActiveObjectAuthenticationTrackerRepository(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    public boolean isCatchExceptions() {
        return catchExceptions;
    }

    @Override
    public void setCatchExceptions(boolean catchExceptions) {
        this.catchExceptions = catchExceptions;
    }

    @Override
    public boolean has(String id) {
        // A null id answers false without any database lookup.
        return id != null && activeObjects.get(AoAuthenticationTracker.class, id) != null;
    }

    /**
     * There are three outcomes. An existing id gives a proxy, and a missing id with
     * createIfMissing false gives null. Otherwise a null id gets a fresh random id and any other
     * id is created as given; for example, get("ABC", true) with no such row creates tracker ABC.
     */
    @Override
    public AuthenticationTracker get(String id, boolean createIfMissing) {
        if (has(id)) {
            return new AuthenticationTrackerActiveObjectsProxy(id, this);
        }
        if (!createIfMissing) {
            return null;
        }
        return id == null ? create() : create(id);
    }

    @Override
    public AuthenticationTracker create() {
        String id;
        // Draws 15 characters from 36 symbols, which allows 36^15 ids, and draws again while the
        // new id is already in use.
        do {
            StringBuilder newId = new StringBuilder(TRACKER_ID_LENGTH);
            for (int i = 0; i < TRACKER_ID_LENGTH; i++) {
                newId.append(ID_CHARACTERS[RANDOM.nextInt(ID_CHARACTERS.length)]);
            }
            id = newId.toString();
        } while (has(id));
        return create(id);
    }

    private AuthenticationTracker create(String id) {
        long now = System.currentTimeMillis();
        // CREATED and LAST_MODIFIED both start at the same timestamp, STATUS starts at NEW and
        // SAML_STATUS at NONE.
        activeObjects.executeInTransaction(() -> activeObjects.create(AoAuthenticationTracker.class,
                new DBParam("TRACKERID", id),
                new DBParam("CREATED", now),
                new DBParam("LAST_MODIFIED", now),
                new DBParam("STATUS", SAMLAuthenticationTracker.Status.NEW),
                new DBParam("SAML_STATUS", SAMLAuthenticationTracker.SamlStatus.NONE)));
        logger.debug("Created tracker {}", id);
        return new AuthenticationTrackerActiveObjectsProxy(id, this);
    }

    @Override
    public List<AuthenticationTracker> find(long createdAfter, long createdBefore, long modifiedAfter, long modifiedBefore,
                                            List<SAMLAuthenticationTracker.Status> statuses,
                                            List<SAMLAuthenticationTracker.SamlStatus> samlStatuses,
                                            SAMLAuthenticationTrackerRepository.OrderBy orderBy, int start, int maxResults,
                                            boolean ascending, String userId) {
        Filter filter = new Filter(createdAfter, createdBefore, modifiedAfter, modifiedBefore, statuses, samlStatuses, userId);
        // Any orderBy other than LAST_MODIFIED, including null, sorts by CREATED.
        String orderColumn = orderBy == SAMLAuthenticationTrackerRepository.OrderBy.LAST_MODIFIED ? "LAST_MODIFIED" : "CREATED";
        // start is the offset of the first row and maxResults the size of the page.
        Query query = Query.select().order(orderColumn + (ascending ? " ASC" : " DESC")).offset(start).limit(maxResults);
        // A where clause is added only when the filter has conditions. Clauses and parameters are
        // appended together, so the ? marks line up with the parameter array.
        if (!filter.clauses.isEmpty()) {
            query.where(filter.where(), filter.parameters.toArray());
        }
        List<AuthenticationTracker> trackers = new ArrayList<>();
        // Each row becomes a proxy that holds only its tracker id.
        for (AoAuthenticationTracker ao : activeObjects.find(AoAuthenticationTracker.class, query)) {
            trackers.add(new AuthenticationTrackerActiveObjectsProxy(ao.getTrackerId(), this));
        }
        return trackers;
    }

    @Override
    public int count(long createdAfter, long createdBefore, long modifiedAfter, long modifiedBefore,
                     List<SAMLAuthenticationTracker.Status> statuses, List<SAMLAuthenticationTracker.SamlStatus> samlStatuses,
                     String userId) {
        Filter filter = new Filter(createdAfter, createdBefore, modifiedAfter, modifiedBefore, statuses, samlStatuses, userId);
        // Without conditions the plain table count is used, so an empty where string is never
        // passed on.
        if (filter.clauses.isEmpty()) {
            return activeObjects.count(AoAuthenticationTracker.class);
        }
        return activeObjects.count(AoAuthenticationTracker.class, filter.where(), filter.parameters.toArray());
    }

    /**
     * Removes the trackers created more than maxAgeInSeconds ago; -1 removes all.
     */
    @Override
    public void cleanup(int maxAgeInSeconds) {
        // The age is multiplied by 1000L so the product is a long; in int arithmetic, any age
        // above 2147483 seconds would overflow. For an age of 3600, the cutoff is the current time
        // minus 3600000 milliseconds. Rows with CREATED strictly below the cutoff are deleted.
        long createdBefore = maxAgeInSeconds == -1 ? Long.MAX_VALUE : System.currentTimeMillis() - maxAgeInSeconds * 1000L;
        int deleted = activeObjects.executeInTransaction(
                () -> activeObjects.deleteWithSQL(AoAuthenticationTracker.class, "CREATED < ?", createdBefore));
        logger.debug("Removed {} trackers older than {} seconds", deleted, maxAgeInSeconds);
    }

    /**
     * Called by the proxies when a tracker's status or status message was set.
     */
    public void notifiyStatusChange(AuthenticationTracker tracker) {
        // The guard keeps the three tracker getters from running while debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Tracker {} has status {}: {}", tracker.getTrackerId(), tracker.getStatus(), tracker.getStatusMessage());
        }
    }

    /**
     * The where clause of find and count: -1 leaves a time bound out, an empty list a status filter, and an empty user id
     * the filter on user or tracker id.
     */
    private static final class Filter {
        private final List<String> clauses = new ArrayList<>();
        private final List<Object> parameters = new ArrayList<>();

        Filter(long createdAfter, long createdBefore, long modifiedAfter, long modifiedBefore,
               List<SAMLAuthenticationTracker.Status> statuses, List<SAMLAuthenticationTracker.SamlStatus> samlStatuses,
               String userId) {
            bound("CREATED >= ?", createdAfter);
            bound("CREATED <= ?", createdBefore);
            bound("LAST_MODIFIED >= ?", modifiedAfter);
            bound("LAST_MODIFIED <= ?", modifiedBefore);
            in("STATUS", statuses);
            in("SAML_STATUS", samlStatuses);
            // A non-blank id matches either the trimmed user id or the tracker id upper-cased with
            // the root locale, since generated tracker ids use upper-case letters. A search for
            // abc matches a USER_ID of abc or a TRACKERID of ABC. The value is added twice because
            // the clause has two marks.
            if (userId != null && !userId.trim().isEmpty()) {
                clauses.add("(USER_ID = ? OR TRACKERID = ?)");
                parameters.add(userId.trim());
                parameters.add(userId.trim().toUpperCase(Locale.ROOT));
            }
        }

        private void bound(String clause, long value) {
            // Any value other than -1, including 0, adds the clause with that value as its
            // parameter.
            if (value != -1) {
                clauses.add(clause);
                parameters.add(value);
            }
        }

        /**
         * Enums are compared by name(). For STATUS, a list of NEW and IN_PROGRESS gives STATUS IN
         * (?, ?) with the parameters NEW and IN_PROGRESS. A null or empty list adds nothing.
         */
        private void in(String column, List<? extends Enum<?>> values) {
            if (values != null && !values.isEmpty()) {
                List<String> marks = new ArrayList<>();
                for (Enum<?> value : values) {
                    marks.add("?");
                    parameters.add(value.name());
                }
                clauses.add(column + " IN (" + String.join(", ", marks) + ")");
            }
        }

        /**
         * Joins all conditions with AND. With no clauses the result is an empty string, which is
         * why both callers check clauses first.
         */
        String where() {
            return String.join(" AND ", clauses);
        }
    }
}
