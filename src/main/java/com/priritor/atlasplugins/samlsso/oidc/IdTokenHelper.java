package com.priritor.atlasplugins.samlsso.oidc;

import com.auth0.jwk.InvalidPublicKeyException;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.priritor.atlasplugins.samlsso.configuration.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to be used to verify and extract information from
 * an id token.
 */
public class IdTokenHelper {
    private static final Logger logger = LoggerFactory.getLogger(IdTokenHelper.class);
    private static final String RS256 = "RS256";
    private static final String EC256 = "ES256";

    private IdTokenHelper() {
    }

    /**
     * Decode, extract and verify the contents of the ID token.
     *
     * @param idToken    The ID token to decode.
     * @param oidcConfig OIDC configuration.
     * @param tracker    The tracker to update on failure and success.
     * @param config     {@link RunningConfiguration}
     * @return Null, if any failure. Otherwise
     * the decoded and verified ID token.
     */
    @Nullable
    public static DecodedJWT decodeAndVerifyIdToken(
            @Nonnull String idToken,
            @Nonnull OidcRunningIdpConfiguration oidcConfig,
            @Nonnull AuthenticationTracker tracker,
            @Nonnull RunningConfiguration config) {
        DecodedJWT decodedButNOTverifiedJWT;
        try {
            // The header is decoded without checking the signature, only to read alg and kid for
            // picking the key; nothing from it may be trusted until verifyIdToken succeeds.
            decodedButNOTverifiedJWT = JWT.decode(idToken);
        } catch (JWTDecodeException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not decode the ID token. Cannot continue.");
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            return null;
        }
        String algo = decodedButNOTverifiedJWT.getAlgorithm();
        if (algo == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not read algorithm from id_token. Cannot continue.");
            return null;
        }
        algo = algo.trim();
        if (algo.isEmpty()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Algorithm from id_token is empty. Cannot continue.");
            return null;
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Algo from id_token is {}", algo);
        String kid = decodedButNOTverifiedJWT.getKeyId();
        if (kid == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Cannot find a kid in id_token. Cannot continue.");
            return null;
        }
        kid = kid.trim();
        if (kid.isEmpty()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Kid in id_token is empty. Cannot continue.");
            return null;
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Kid from id_token is {}", kid);
        // The trimmed alg and kid are passed on, so " RS256 " matches the RS256 constant and the
        // key store lookup.
        return verifyIdToken(idToken, oidcConfig, tracker, algo, kid, config.getClockSkew());
    }

    /**
     * Verify the signature of the id token with all the provided information.
     *
     * @param idToken   The id token.
     * @param config    OidcIdpConfiguration.
     * @param tracker   Tracker to update with status information.
     * @param alg       The algorithm from the id token.
     * @param kid       The KID from the id token.
     * @param clockSkew {@link RunningConfiguration}
     * @return Null, if any failure. Otherwise
     * the decoded and verified ID token.
     */
    @Nullable
    private static DecodedJWT verifyIdToken(
            @Nonnull String idToken,
            @Nonnull OidcRunningIdpConfiguration config,
            @Nonnull AuthenticationTracker tracker,
            @Nonnull String alg,
            @Nonnull String kid,
            int clockSkew) {
        //TODO: Do we have to wrap all kinds of exceptions here?
        if (clockSkew < 0) {
            logger.error("clockskew is not valid");
            return null;
        }
        PublicKey publicKey = getPublicKey(tracker, config, kid);
        if (publicKey == null) {
            return null;
        }
        // The key is looked up before the algorithm is chosen because the Algorithm instance is
        // built around that public key.
        Algorithm algorithm = checkAndRetrieveAlgorithm(tracker, alg, publicKey, config);
        if (algorithm == null) {
            return null;
        }
        try {
            // Besides the signature, the token must carry the configured issuer, the client id as
            // audience and the nonce stored by initiateLogin, which ties it to this login attempt.
            JWTVerifier verifier = JWT.require(algorithm)
                    //TODO: Do we have to check for sub and name as well? Also iat?
                    .withIssuer(config.getIssuer())
                    .withAudience(config.getClientId())
                    .withClaim("nonce", tracker.getNonce())
                    .acceptLeeway(clockSkew)
                    .build(); //Reusable verifier instance
            DecodedJWT decodedAndVerified = verifier.verify(idToken);
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found a valid signature.");
            return decodedAndVerified;
        } catch (JWTVerificationException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not validate signature of id token because:\n{}", e.getMessage());
            return null;
        }
    }

    /**
     * Find the JWK from the keystore. If not found, return null and
     * log.
     *
     * @param tracker Tracker to log through.
     * @param config  OIDC configuration.
     * @param kid     The KID to search for.
     * @return Null, if not found. Otherwise the found public key.
     */
    @Nullable
    private static PublicKey getPublicKey(
            @Nonnull AuthenticationTracker tracker,
            @Nonnull OidcRunningIdpConfiguration config,
            @Nonnull String kid) {
        Jwk key;
        try {
            // A key store failure and a missing key both end in null, so the caller cannot tell
            // them apart; only the tracker log differs.
            key = config.getKeyFromKeyStore(kid);
        } catch (JwkException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not retrieve public key from key store because {}", e.getMessage());
            return null;
        }
        if (key == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Cannot find a public key for kid={} . Cannot proceed", kid);
            return null;
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found a public key");
        try {
            return key.getPublicKey();
        } catch (InvalidPublicKeyException e) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Something went terribly wrong with loading the public key", e);
            return null;
        }

    }

    /**
     * Based on the algorithm from the token, we try to determine
     * Algorithm parameter for the JWTVerifier.
     *
     * @param tracker   Tracker to log through.
     * @param alg       The algorithm from the id token.
     * @param publicKey THe public key.
     * @param config    OIDC configuration.
     * @return Null, if algorithm is not known.
     * Otherwise the Algorithm instance.
     */
    @Nullable
    private static Algorithm checkAndRetrieveAlgorithm(
            @Nonnull AuthenticationTracker tracker,
            @Nonnull String alg,
            @Nonnull PublicKey publicKey,
            @Nonnull OidcRunningIdpConfiguration config) {
        // The alg must be listed in the IdP metadata before it is mapped, so a token cannot pick
        // an algorithm the IdP never announced.
        if (!config.getSupportedSigningAlgorithms().contains(alg)) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "The sign Alg from id_token is not given via the metadata. alg={}", alg);
            return null;
        }
        Algorithm algorithm = null;
        // Only RS256 and ES256 are mapped; any other alg, even if the metadata lists it, yields
        // null. The key is cast to the type the alg implies, so a kid pointing at a key of the
        // other type throws ClassCastException.
        if (alg.equals(RS256)) {
            algorithm = Algorithm.RSA256((RSAPublicKey) publicKey, null);
        } else if (alg.equals(EC256)) {
            algorithm = Algorithm.ECDSA256((ECPublicKey) publicKey, null);
        } else {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "Cannot match alg string to algorithms. Please send us this in a support ticket. Alg={}", alg);
        }
        return algorithm;
    }

    /**
     * Extracts claims from an ID token. Note that you may want to merge additional
     * information from the user info endpoint into the token.
     *
     * @param token The token to decode. May be null.
     * @return Extracted claims.
     */
    @Nonnull
    public static StructuredData extractClaimsFromIdToken(@Nullable DecodedJWT token) {
        // A null token gives empty claims instead of failing.
        if (token == null) {
            return StructuredData.create();
        }
        // The payload of a JWT is base64url text, so the URL decoder is needed; the standard
        // decoder rejects '-' and '_'.
        String str = new String(Base64.getUrlDecoder().decode(token.getPayload()), StandardCharsets.UTF_8);
        if (logger.isDebugEnabled()) {
            logger.debug("DecodedJWT as Json:\n{}", str);
        }
        return StructuredData.parseJson(str);
    }
}
