/*
 * Runs additional authentication for users whose session already came from an IdP that has it
 * enabled. requestAuthentication creates a tracker, builds an initiate-SSO URL and a REST status
 * URL that both carry its id, and stores that id in the session. getStatus wraps the tracker in a
 * live status view. Confirmation takes two steps: createConfirmToken maps a random token to a
 * status id in an AgingMap, and confirm consumes the token once and marks the matching tracker
 * confirmed. The two nested classes are the Jackson-serialisable results.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationData;
import de.priritor.samlauth.api.AdditionalAuthenticationService;
import de.priritor.samlauth.api.AdditionalAuthenticationStatus;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(AdditionalAuthenticationService.class)
public class AdditionalAuthenticationServiceImpl implements AdditionalAuthenticationService {
    private static final Logger logger = LoggerFactory.getLogger(AdditionalAuthenticationServiceImpl.class);
    /**
     * Session attribute that holds the tracker id of the most recent request made in this session.
     */
    private static final String LAST_STATUS_SESSION_ATTRIBUTE = "lastAddtitionalSamlAuthentication";

    private final AuthenticationTrackerRepository repository;
    private final SamlSsoService samlssoservice;
    /**
     * Maps confirmation token to tracker id; entries older than AgingMap.DEFAULT_MAX_AGE are
     * dropped on lookup, so a token expires after an hour.
     */
    private final AgingMap<String, String> confirmationTokenMap = new AgingMap<>();

    @Autowired
    public AdditionalAuthenticationServiceImpl(AuthenticationTrackerRepository repository, SamlSsoService samlSsoService) {
        this.repository = repository;
        this.samlssoservice = samlSsoService;
    }

    @Override
    public AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest servletRequest, @Nonnull String confirmationMessage) {
        if (isEnabledAndSamlSession(servletRequest)) {
            AuthenticationTracker tracker = repository.create();
            tracker.setConfirmationMessage(confirmationMessage);
            // For an initiate URL U and tracker id abc this yields "U?additional&tracker=abc",
            // where "additional" is a flag parameter without a value.
            String authenticationUrl = samlssoservice.getRelativeInitiateSSOUrl() + "?" +
                    "additional" + "&" +
                    Defaults.TRACKER_PARAMETER + "=" + tracker.getTrackerId();

            String statusUrl = samlssoservice.getRelativeBaseUrl() + "/rest/samlsso-admin/1.0/additionalauth/status/" + tracker.getTrackerId();

            // getSession(false) never creates a session; the check above already required one, so
            // null here means the session went away in between, and the tracker created above is
            // left in the repository.
            HttpSession session = servletRequest.getSession(false);
            if (session == null) {
                logger.error("Session is null here, this should never happen.");
                return new AdditionalAuthenticationDataImpl(false, null, null, null);
            }
            session.setAttribute(LAST_STATUS_SESSION_ATTRIBUTE, tracker.getTrackerId());

            return new AdditionalAuthenticationDataImpl(true, tracker.getTrackerId(), authenticationUrl, statusUrl);
        } else {
            return new AdditionalAuthenticationDataImpl(false, null, null, null);
        }
    }

    @Override
    public AdditionalAuthenticationStatus getStatus(@Nonnull String id) {
        // Returns null rather than a status object when the repository has no tracker for the id.
        AuthenticationTracker tracker = repository.get(id, false);
        if (tracker == null) {
            return null;
        }
        return new AdditionalAuthenticationStatusImpl(tracker);
    }

    @Override
    public boolean isEnabledAndSamlSession(@Nonnull HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession(false);
        if (session == null) {
            return false; //no session
        }

        // The session attribute holds the IdP entity id; when it is missing or empty the user did
        // not log in through SAML.
        String idpEntityId = (String) session.getAttribute("identityProvider"); //TODO replace with constant
        if (idpEntityId == null || idpEntityId.isEmpty()) {
            return false; // not an SAML session
        }

        // An entity id with no running configuration yields null and so counts as disabled.
        CommonRunningIdpConfiguration idpConfig = samlssoservice.getRunningConfiguration().getRunningIdpConfiguration(idpEntityId);
        return idpConfig != null && idpConfig.isEnableAdditionalAuthentication();
    }

    /**
     * Checks for the "ADDITIONALAUTH_" plus status id attribute; with clearAfter the attribute is
     * removed, so a second call for the same status returns false.
     */
    public boolean isSameSession(AdditionalAuthenticationStatus status, HttpServletRequest req, boolean clearAfter) {
        HttpSession session = req.getSession(false);

        if (session != null) {
            boolean ispresent = session.getAttribute("ADDITIONALAUTH_" + status.getId()) != null;
            if (ispresent && clearAfter) {
                session.removeAttribute("ADDITIONALAUTH_" + status.getId());
            }
            return ispresent;
        } else {
            return false;
        }
    }

    @Override
    public String createConfirmToken(@Nonnull String statusId) {
        String token = TokenGenerator.create();
        confirmationTokenMap.put(token, statusId);
        logger.debug("Created confirmationToken for status {}", statusId);
        return token;
    }

    @Override
    public boolean confirm(@Nonnull String confirmToken) {
        // The AgingMap lookup first purges expired entries, so an expired token gives null just
        // like an unknown one.
        String statusId = confirmationTokenMap.get(confirmToken);

        if (logger.isDebugEnabled()) {
            // Newline, carriage return and tab in the caller-supplied token are replaced with "_"
            // so the logged token stays on one line.
            logger.debug("Loaded status {} from confirmation token {} ", statusId, confirmToken.replaceAll("[\n\r\t]", "_"));
        }

        if (statusId == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("No AuthenticationTracker found for confirmToken {}", confirmToken.replaceAll("[\n\r\t]", "_"));
            }
            return false;
        } else {
            // The token is removed before the tracker lookup, so it can be used only once even
            // when the tracker is no longer found.
            confirmationTokenMap.remove(confirmToken);

            AuthenticationTracker tracker = repository.get(statusId, false);
            if (tracker != null) {
                tracker.setConfirmed(true);
                return true;
            } else {
                logger.warn("Could not find tracker {} to set confirmation", statusId);
                return false;
            }
        }
    }


    @JsonAutoDetect
    public static class AdditionalAuthenticationDataImpl implements AdditionalAuthenticationData {
        private final String statusId;
        private final String authenticationUrl;
        private final String statusUrl;
        private final boolean enabled;

        public AdditionalAuthenticationDataImpl(boolean enabled, String statusId, String authenticationUrl, String statusUrl) {
            this.enabled = enabled;
            this.statusId = statusId;
            this.authenticationUrl = authenticationUrl;
            this.statusUrl = statusUrl;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String getStatusId() {
            return statusId;
        }

        @Override
        public String getAuthenticationUrl() {
            return authenticationUrl;
        }

        public String getStatusUrl() {
            return statusUrl;
        }
    }

    @JsonAutoDetect
    public static class AdditionalAuthenticationStatusImpl implements AdditionalAuthenticationStatus {
        private final AuthenticationTracker tracker;

        public AdditionalAuthenticationStatusImpl(AuthenticationTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public String getId() {
            return tracker.getTrackerId();
        }

        @Override
        public boolean isSuccess() {
            // Only REAUTHENTICATED counts as success.
            return tracker.getStatus() == SAMLAuthenticationTracker.Status.REAUTHENTICATED;
        }

        public boolean isDone() {
            // Any status other than NEW and IN_PROGRESS counts as done, so a failed attempt is
            // done but not successful.
            return tracker.getStatus() != SAMLAuthenticationTracker.Status.NEW &&
                    tracker.getStatus() != SAMLAuthenticationTracker.Status.IN_PROGRESS;
        }

        @Override
        public String getStatusMessage() {
            return tracker.getStatusMessage();
        }

        public String getUserId() {
            return tracker.getUserId();
        }

        public long getLastModified() {
            return tracker.getLastModified();
        }

        @Override
        public boolean isConfirmed() {
            return tracker.isConfirmed();
        }

    }

}
