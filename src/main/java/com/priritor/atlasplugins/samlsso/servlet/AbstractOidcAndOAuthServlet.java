package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.ExtractedTrackerIdResult;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlow;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LoginInformationImpl;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractOidcAndOAuthServlet extends BasicServlet {

	private final AbstractLoginHandler loginHandler;

	private final Logger logger = LoggerFactory.getLogger(AbstractOidcAndOAuthServlet.class);

	protected final AuthenticationTrackerRepository trackerRepository;

	@Autowired
	protected AbstractOidcAndOAuthServlet(
		AuthenticationTrackerRepository trackerRepository,
		SamlSsoService samlSsoService,
		TemplateRenderer renderer,
		AbstractLoginHandler loginHandler
	) {
		super(samlSsoService, renderer);
		this.loginHandler = loginHandler;
		this.trackerRepository = trackerRepository;
	}	
	
	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) {
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		try {
			sendError(resp, null, "This servlet does not accept GET requests", null);
		} catch (IOException e) {
			logger.error("Something went wrong when trying to send an error to the user", e);
		}
	}

	/**
	 * Handles the login flow with the user claims (claims of the ID token and/or claims from the user endpoint)
	 * @param req The current request
	 * @param resp The current response
	 * @param tracker The tracker associated to this login attempt
	 * @param oauthRunningIdpConfiguration The associated config
	 * @param userClaims The users claims
	 */
	protected void handleLogin(
			HttpServletRequest req,
			HttpServletResponse resp,
			AuthenticationTracker tracker,
			OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration,
			StructuredData userClaims
	)  {
		// A session is created if missing, so the attributes below always have a place to go
		// before login.
		HttpSession session = req.getSession(true);

		String subClaim = OidcAndOAuthCommonHelpers.getSubClaimOrNull(userClaims);

		LoginInformation loginInformation = new LoginInformationImpl(
			subClaim,
			userClaims,
				oauthRunningIdpConfiguration.getClientId(),
			tracker.getOriginalUrl(),
			null
		);

		// remember the login information as audit info and also
		// store the session index
		tracker.setLoginInformation(loginInformation);
		// These attributes are read back in handleReauthentication; samlNameID holds the sub claim
		// that a later reauth must match.
		session.setAttribute("samlSessionIndex", loginInformation.getSessionIndex());
		session.setAttribute("identityProvider", oauthRunningIdpConfiguration.getIdpId());
		session.setAttribute("samlNameID", subClaim);

		// do the login
		try {
			// The IdP config id is passed as a string; the client id went into the login
			// information above.
			loginHandler.login(
				req,
				resp,
				loginInformation,
				tracker,
				loginInformation.getSessionIndex(),
				loginInformation.getNameId(),
					oauthRunningIdpConfiguration.getId().toString()
			);
		} catch (SamlAuthenticationException | IOException e) {
			// on error show the user a general error message, on purpose
			// without the exception message
			tracker.setStatus(Status.ERROR);
			// Only the exception message goes to the tracker; the user sees the generic text with
			// the tracker id.
			tracker.add(logger, Level.ERROR, "Could not login user because: {}", e.getMessage());
			showGeneralErrorToUser(resp, tracker);
		}
	}

	/**
	 * This will show a general error to the user with the trackerId.
	 * @param resp The response to send error with tracker id
	 * @param tracker The tracker to send
	 */
	private void showGeneralErrorToUser(
		HttpServletResponse resp,
		AuthenticationTracker tracker
	) {
		try {
			sendErrorWithTracker(
				resp, 
				null, 
				"Cannot process with login, please ask your administrator to check "
					+ "with the given authentication tracker id (from above) and/or see the logs",
				tracker
			);
		} catch (IOException ex) {
			logger.error("Something went wrong when trying to send an error message to the user", ex);
		}
	}

	/**
	 * Will handle the re-authentication flow
	 * @param req The current request
	 * @param resp The current response
	 * @param tracker The current tracker
	 * @param oauthRunningIdpConfiguration The current OAuth2 IdP config
	 * @param userClaims The part of the user claims
	 */
	@SuppressWarnings("SameParameterValue")
	protected void handleReauthentication(
			HttpServletRequest req,
			HttpServletResponse resp,
			AuthenticationTracker tracker,
			OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration,
			StructuredData userClaims
	) {
		LoginInformation loginInformation = new LoginInformationImpl(
				OidcAndOAuthCommonHelpers.getSubClaimOrNull(userClaims),
				userClaims,
				oauthRunningIdpConfiguration.getClientId(),
				tracker.getOriginalUrl(),
				null
		);

		// remember the login information as audit info
		tracker.setLoginInformation(loginInformation);
		tracker.add(logger, Level.INFO, "This is the response for an additional authentication request");

		// check whether we got a session
		HttpSession session = req.getSession(false);
		if (session == null) {
			tracker.add(logger, Level.ERROR, "No session present");
			tracker.setStatusMessage("No session present");
			tracker.setStatus(Status.FAILED);
			showGeneralErrorToUser(resp, tracker);
			return;
		}

		// get sub
		String loggedInSubValue = (String) session.getAttribute("samlNameID");
		if (loggedInSubValue == null || loggedInSubValue.isEmpty()) {
			tracker.add(logger, Level.ERROR, "Attribute {} is not present in session", "samlNameID");
			tracker.setStatusMessage("Attribute samlNameID is not present in session");
			tracker.setStatus(Status.FAILED);
			showGeneralErrorToUser(resp, tracker);
			return;
		}

		// get sub from current request result:
		String currentSubValue = loginInformation.getNameId();
		// A missing or empty sub from the new token fails as well, so two absent values never
		// count as a match.
		if (currentSubValue == null || currentSubValue.isEmpty() || !Objects.equals(loggedInSubValue, currentSubValue)) {
			tracker.add(logger, Level.WARNING, "Sub value {} from ID token does not match the sub value {} in the session", currentSubValue, loggedInSubValue);
			tracker.setStatusMessage("Sub value " + currentSubValue + " from ID Token does not match the Sub value " + loggedInSubValue + " in the session");
			tracker.setStatus(Status.FAILED);
			showGeneralErrorToUser(resp, tracker);
			return;
		}

		// all fine
		tracker.setStatusMessage("Re-Authentication was successful");
		// Status is set before the result page is shown, so that page sees REAUTHENTICATED; an
		// IOException then overrides it to ERROR.
		tracker.setStatus(Status.REAUTHENTICATED);
		try {
			loginHandler.showAdditionalAuthenticationResult(tracker, req, resp);
		} catch (IOException e) {
			// on error show the user a general error message, on purpose
			// without the exception message
			tracker.setStatus(Status.ERROR);
			tracker.add(logger, Level.ERROR, "Could not perform Re-Authentication because: {}", e.getMessage());
			showGeneralErrorToUser(resp, tracker);
		}
	}

	/**
	 * Will extract the trackerId from the request
	 * @param req The request to extract the tracker from
	 * @return An Optional of the found trackerIdResult, or an empty Optional if it could not be extracted.
	 */
	@Nonnull
	protected Optional<ExtractedTrackerIdResult> extractTrackerFromRequest(HttpServletRequest req) {
		// The state parameter is either a plain tracker id or "trackerId:REAUTHENTICATE"; e.g.
		// "abc:REAUTHENTICATE" yields tracker "abc" with the reauth flag set.
		final String trackerIdAndMaybeReauthFlag = req.getParameter("state");
		if (trackerIdAndMaybeReauthFlag == null || trackerIdAndMaybeReauthFlag.trim().isEmpty()) {
			logger.error("Cannot process with login since there is no state");
			return Optional.empty();
		}

		/* now figure out whether we have a plain STATE parameter
		 * or a reauthentication state and split that up if needed
		 */
		final String[] splitted = trackerIdAndMaybeReauthFlag.split(":");
		final String trackerId;
		final String reauth;
		// Any split not giving exactly two parts counts as plain state, so "a:b:c" or a value with
		// no colon is used whole, trimmed, as the tracker id.
		if (splitted.length != 2) {
			// we got a plain STATE param without extra information
			return Optional.of(new ExtractedTrackerIdResult(trackerIdAndMaybeReauthFlag.trim()));
		} 
				
		// it appears we have a reauth; try to extract it
		trackerId = splitted[0];
		reauth = splitted[1];
		// With exactly two parts, the second must be REAUTHENTICATE after trimming; "abc:OTHER" or
		// ":REAUTHENTICATE" rejects the request instead of treating it as a plain id.
		if (trackerId == null || trackerId.isEmpty() || reauth == null || !reauth.trim().equals("REAUTHENTICATE")) {
			// Request values are sanitized before logging, since they come straight from the
			// client.
			logger.error("Something is wrong for reauth with the paramenters: trackerId='{}' and reauth='{}'",
				StringUtil.sanitize(trackerIdAndMaybeReauthFlag), StringUtil.sanitize(reauth));
			return Optional.empty();
		}

		return Optional.of(new ExtractedTrackerIdResult(trackerId.trim(), true));
	}

	/** 
	 * Will extract the code from request and check whether everything runs out fine
	 * @param req The request to extract it from
	 * @param tracker The tracker to send messages to
	 * @return The extracted code, or empty optional if we could not extract it.
	 */
	@Nonnull
	protected Optional<String> extractCodeFromRequest(HttpServletRequest req, AuthenticationTracker tracker) {
		String code = req.getParameter("code");
		if (code == null || code.trim().isEmpty()) {
			tracker.add(logger, Level.ERROR, "Could not find a code token in response, cannot continue");
			return Optional.empty();
		}

		code = code.trim();
		tracker.add(logger, Level.DEBUG, "Extracted code from request successfully");
		// The guard keeps the length lookup off the path when debug logging is off.
		if (logger.isDebugEnabled()) {
			// the code itself is a credential and is not logged
			logger.debug("Got a code from the request with length {}", code.length());
		}

		return Optional.of(code);
	}

	/**
	 * Will make sure that the config found is the right kind for this servlet
	 * @param idpConfiguration The idp configuration to check
	 * @param tracker The tracker to send messages to
	 */
	protected abstract boolean configClassMatchesConfigClassForChildServlet (CommonRunningIdpConfiguration idpConfiguration, AuthenticationTracker tracker);

	/**
	 * Will find the config for the tracker
	 * @param tracker The tracker to send messages to
	 * @return One of the running configs for the tracker
	 */
	@Nullable
	protected CommonRunningIdpConfiguration findRunningConfig(@Nonnull AuthenticationTracker tracker) {
		// get the config
		String clientId = tracker.getClientId();
		// Without a client id on the tracker no config can be looked up; the tracker is marked
		// ERROR so callers only need to check for null.
		if (clientId == null) {
			tracker.setStatus(Status.ERROR);
            tracker.add(logger, Level.ERROR, "Retrieved clientId from tracker is null, cannot continue");
            return null;
        }

		CommonRunningIdpConfiguration idpConfig = samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(clientId);
		if (idpConfig == null) {
			tracker.add(logger, Level.ERROR, "Did not found a config. Cannot continue");
			tracker.setStatus(Status.ERROR);
            
            return null;
        }

		return idpConfig;
	}

	/**
	 * Will get the userClaims from the OAuth flow result.
	 * @param tracker The tracker to send messages to
	 * @param result The result to find the user claims in
	 * @return The user claims found, or null if we have not found them.
	 */
	@Nullable
	protected StructuredData getUserClaimsFromOAuthFlowResult(AuthenticationTracker tracker, OAuthFlowResult result) {
		// check error
		if (!result.isSuccess()) {
			tracker.setStatus(Status.ERROR);
			tracker.add(logger, Level.ERROR, "Error during OAuthFlow: {}", result.getErrorMessage());
			return null;
		}

		// get the user claims
		StructuredData userClaims = result.getUserClaims();
		// A successful flow with no claims still fails, since login needs at least the sub claim.
		if (userClaims.isEmpty()) {
			tracker.add(logger, Level.ERROR, "No claims in id_token or user endpoint. Cannot continue with log in.");
			tracker.setStatus(Status.ERROR);
			return null;
		}

		return userClaims;
	}


	/**
	 * Specific flow handling depending on the type of OAuth idp configuration used for this servlet
	 * @param oauthRunningIdpConfiguration The config for the flow
	 * @param code The extracted code
	 * @param tracker The tracker that is relevant
	 * @param absoluteBaseUrl The absolute base url of this instance
	 * @return The result of the oauth flow
	 */
	protected abstract OAuthFlowResult handleSpecificCodeFlow(OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration, String code, AuthenticationTracker tracker, String absoluteBaseUrl);

	/**
	 * Order matters: the tracker must exist before any error can carry its id, and the config
	 * class check must pass before the cast to OAuth2RunningIdpConfiguration.
	 */
	protected void handleCommonRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		/*
		* BEGIN:
		* Checks to have the tracker, idpConfig and code
		* */

		// get the tracker id from the state parameter (if any)
		Optional<ExtractedTrackerIdResult> trackerIdAndReauthResultOptional = extractTrackerFromRequest(req);
		// No tracker is known yet here, so the error carries no tracker id.
		if (!trackerIdAndReauthResultOptional.isPresent()) {
			sendError(resp,
				null,
				"Cannot process with login, please ask your administrator to check the logs",
				null
			);
			return;
		}

		final ExtractedTrackerIdResult extractedTrackerIdResult = trackerIdAndReauthResultOptional.get();
		final String trackerId = extractedTrackerIdResult.getTrackerId();
		// Unknown tracker ids end here with a plain error, as there is no tracker to record into.
		AuthenticationTracker tracker = trackerRepository.get(trackerId, false);
		if (tracker == null) {
			logger.error("Could not find tracker in tracker repository, trackerId={}", trackerId);
			sendError(resp,
				null,
				"Cannot process with login, please ask your administrator to check the logs",
				null
			);
			return;
		}

		final CommonRunningIdpConfiguration idpConfig = findRunningConfig(tracker);
		if (idpConfig == null) {
			sendErrorWithTracker(resp,
				null,
				"Cannot process with login, please ask your administrator to check "
					+ "with the given authentication tracker id (from above) and/or see the logs",
					tracker
			);

			return;
		}

		// The subclass vouches for the config type; without this check the cast below could throw
		// ClassCastException.
		if (!configClassMatchesConfigClassForChildServlet(idpConfig, tracker)) {
			sendErrorWithTracker(resp,
				null,
				"Cannot process with login, please ask your administrator to check "
					+ "with the given authentication tracker id (from above) and/or see the logs",
					tracker
			);

			return;
		}
		final OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration = (OAuth2RunningIdpConfiguration) idpConfig;

		// check that we have a flow that is supported:
		if (oauthRunningIdpConfiguration.getOauthFlow() != OAuthFlow.AUTHN_CODE) {
			tracker.add(logger, Level.ERROR, "Unsupported OAuth Flow: {}", oauthRunningIdpConfiguration.getOauthFlow());
			tracker.setStatus(Status.ERROR);
			sendErrorWithTracker(resp,
					null,
					"Cannot process with login, please ask your administrator to check "
							+ "with the given authentication tracker id (from above) and/or see the logs",
					tracker
			);

			return;
		}

		// get the code
		Optional<String> codeOptional = extractCodeFromRequest(req, tracker);
		if (!codeOptional.isPresent()) {
			tracker.setStatus(Status.ERROR);
			sendErrorWithTracker(resp,
				null,
				"Cannot process with login, please ask your administrator to check "
					+ "with the given authentication tracker id (from above) and/or see the logs",
					tracker
			);

			return;
		}
		String code = codeOptional.get();

		/*
		* END:
		* Checks to have the tracker, idpConfig and code
		* */

		// handle the code flow
		final OAuthFlowResult result = handleSpecificCodeFlow(oauthRunningIdpConfiguration, code, tracker, samlSsoService.getAbsoluteBaseUrl());

		// get the user claims
		// and immediately return when an error occurs and send the user an error
		final StructuredData userClaims = getUserClaimsFromOAuthFlowResult(tracker, result);
		if (userClaims == null) {
			sendErrorWithTracker(resp, null, "Cannot process with login, please ask your administrator to check "
				+ "with the given authentication tracker id (from above) and/or see the logs", tracker);
			
			return;
		}

		/*
		* BEGIN:
		* Handling login or reauthentication
		* */

		// at this point we have a valid set of user claims either from ID token
		// and/or from the user endpoint -> first see if this a reauthentication or not
		if (extractedTrackerIdResult.isReauthentication()) {
			tracker.add(logger, Level.DEBUG, "Handling response for reauthentication");
			handleReauthentication(req, resp, tracker, oauthRunningIdpConfiguration, userClaims);
		} else {
			handleLogin(req, resp, tracker, oauthRunningIdpConfiguration, userClaims);
		}

		/*
		* END:
		* Handling login or reauthentication
		* */
	}
}
