/*
 * Keeps one shared in-memory map from random one-time tokens to user ids, each stamped with its
 * creation time. getSsoToken issues a token for a user, and getUseridFromSsoToken later exchanges
 * it exactly once. Both first call cleanup, which drops every entry whose creation time plus
 * validTime has passed. The map is a ConcurrentHashMap, so cleanup can remove entries while
 * iterating over it.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An InMemmory store of a SSOToken (which is usually stored in a Cookie) and the corresponding username that can be used for SSO.
 */
public class SSOTokenStore {

    private static final Logger logger = LoggerFactory.getLogger(SSOTokenStore.class);

    private static final SSOTokenStore instance = new SSOTokenStore();

    /**
     * 5 * 6 * 1000 evaluates to 30,000 ms, so tokens live 30 seconds unless setValidTime replaces
     * the value.
     */
    public static final long DEFAULT_VALID_TIME = 5 * 6 * 1000; // in ms

    private long validTime = DEFAULT_VALID_TIME;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, UserWithTimestamp> tokenStore = new ConcurrentHashMap<>();

    private SSOTokenStore() {

    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public static SSOTokenStore getInstance() {
        return instance;
    }

    public String getUseridFromSsoToken(String ssotoken) {
        cleanup();
        // Removing rather than reading means a second lookup of the same token gets null. Since
        // cleanup just dropped expired entries, the expired branch mainly catches a token that
        // expires between the two steps.
        UserWithTimestamp ut = tokenStore.remove(ssotoken); // each ssotoken is only valid once
        if (ut == null ) {
            return null;
        }

        if (isValid(ut)) {
            return ut.getUserid();
        } else {
            if (logger.isWarnEnabled()) { logger.warn("SSOToken {} for user {} is expired", Utils.replacePatternBreakingCharacters(ssotoken), ut.getUserid()); }
            return null;
        }
    }

    public boolean isValid(UserWithTimestamp ut) {
        // Example: an entry created at 1,000 ms with validTime 30,000 stays valid while the clock
        // reads below 31,000.
        return ut != null && ut.created + validTime > new Date().getTime();
    }

    public String getSsoToken(String userid, AuthenticationTracker tracker) {
        cleanup();
        // 130 random bits in base 32 give at most 26 digits; the tracker id and a dash are
        // prefixed to form both the map key and the returned token.
        String identifier = new BigInteger(130, random).toString(32);
        
        String identifierWithTrackerId = tracker.getTrackerId() + '-' + identifier;
        
        tokenStore.put(identifierWithTrackerId, new UserWithTimestamp(userid));
        return identifierWithTrackerId;
    }

    private void cleanup() {
        int count = 0;
        UserWithTimestamp ut;
        for (Map.Entry<String, UserWithTimestamp> entry: tokenStore.entrySet()) {
            ut = entry.getValue();
            if( ut != null && !isValid(ut)) {
                tokenStore.remove(entry.getKey());
                count++;
            }
        }

        if(count > 0) {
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
            created = new Date().getTime();
        }

        public String getUserid() {
            return userid;
        }

        public long getCreated() {
            return created;
        }
    }
}
