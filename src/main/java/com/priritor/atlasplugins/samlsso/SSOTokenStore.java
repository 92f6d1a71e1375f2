package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import de.priritor.commons.util.StringUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps short-lived one-time login tokens in a process-wide singleton and maps each token to a
 * user id and its creation time. getSsoToken stores a new token and getUseridFromSsoToken redeems
 * it by removing it; both methods first purge expired entries. Entries live in a
 * ConcurrentHashMap, and validity is the creation time plus validTime in milliseconds, checked
 * against the current clock.
 */
public class SSOTokenStore {
    private static final Logger logger = LoggerFactory.getLogger(SSOTokenStore.class);

    /**
     * Created eagerly, so every caller of getInstance shares the same token map and valid time.
     */
    private static final SSOTokenStore instance = new SSOTokenStore();
    /**
     * The default validity is 30000 milliseconds, i.e. 30 seconds.
     */
    public static final long DEFAULT_VALID_TIME = 30000;
    private long validTime = DEFAULT_VALID_TIME;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, UserWithTimestamp> tokenStore = new ConcurrentHashMap<String, UserWithTimestamp>();

    private SSOTokenStore() {
    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public static SSOTokenStore getInstance() {
        return instance;
    }

    /**
     * The token is removed before validity is checked, so it can be redeemed only once, and an
     * expired token is discarded while null is returned.
     */
    public String getUseridFromSsoToken(String ssotoken) {
        this.cleanup();
        UserWithTimestamp ut = tokenStore.remove(ssotoken);

        if (logger.isDebugEnabled()) {
            logger.debug("Retrieved token for {}", StringUtil.sanitize(ssotoken));
        }
        if (ut == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieved token is null");
            }
            return null;
        } else if (this.isValid(ut)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieved token is valid, thus returning {}", ut.getUserid());
            }
            return ut.getUserid();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("SSOToken {} for user {} is expired. Thus returning null", StringUtil.sanitize(ssotoken), ut.getUserid());
            }
            return null;
        }
    }

    public boolean isValid(UserWithTimestamp ut) {
        // A token stays valid only while created + validTime is later than now; with creation at
        // 1000 ms and validTime 30000, it expires once the clock reaches 31000.
        return ut != null && ut.created + this.validTime > (new Date()).getTime();
    }

    public String getSsoToken(String userid, AuthenticationTracker tracker) {
        this.cleanup();

        // 130 random bits written in base 32 give at most 26 characters.
        String identifier = new BigInteger(130, random).toString(32);

        String identifierWithTrackerId = tracker.getTrackerId() + '-' + identifier;
        // The returned token and the map key are the same combined string, so the caller must hand
        // back exactly this value.
        tokenStore.put(identifierWithTrackerId, new UserWithTimestamp(userid));

        return identifierWithTrackerId;
    }

    /**
     * Runs on every issue and redeem call and scans the whole map, so its cost grows with the
     * store size. Removing entries during the scan is allowed because ConcurrentHashMap iterators
     * do not throw ConcurrentModificationException.
     */
    private void cleanup() {

        int count = 0;

        for (Map.Entry<String, UserWithTimestamp> entry : tokenStore.entrySet()) {
            UserWithTimestamp ut = entry.getValue();
            if (ut != null && !this.isValid(ut)) {
                tokenStore.remove(entry.getKey());
                count++;
            }
        }

        if (count > 0) {
            logger.info("Removed {} expired tokens from token store", count);
        }
    }

    public int size() {
        return tokenStore.size();
    }

    public static class UserWithTimestamp {
        private final String userid;
        private final long created;

        public UserWithTimestamp(String userid) {
            this.userid = userid;
            // The timestamp is taken at construction, so a token's lifetime counts from the moment
            // it is stored.
            this.created = (new Date()).getTime();
        }

        public String getUserid() {
            return userid;
        }

        public long getCreated() {
            return created;
        }


    }
}
