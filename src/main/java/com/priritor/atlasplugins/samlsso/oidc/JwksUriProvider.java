package com.priritor.atlasplugins.samlsso.oidc;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Jwks Provider interface based on a JWKS URI.
 */
public class JwksUriProvider implements JwkProvider {

    private final Logger logger = LoggerFactory.getLogger(JwksUriProvider.class);

    private final String urlToKeys;

    /**
     * @param urlToKeys The JWKS URI for the key.
     */
    public JwksUriProvider(String urlToKeys) {
        this.urlToKeys = urlToKeys;
    }

    /**
     * Retrieve all keys from the key store.
     *
     * @return List of found keys. Cannot be null.
     */
    @Nonnull
    private List<Jwk> readAllJwks() {
        // Every lookup fetches the whole JWKS document again over HTTP; nothing is cached.
        Request request = new Request.Builder()
                .url(this.urlToKeys)
                .get()
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();

        try (Response r = okHttpClient.newCall(request).execute()) {

            ResponseBody rb = r.body();
            if (rb == null) {
                return Collections.emptyList();
            }
            TypeReference<Map<String, List<Map<String, Object>>>> typeRef = new TypeReference<Map<String, List<Map<String, Object>>>>() {
            };
            // The document is read as a map of lists of maps, so any top-level member whose value
            // is not such a list makes parsing throw; an unreadable body ends as an empty key list
            // via the IOException branch.
            Map<String, List<Map<String, Object>>> map = new ObjectMapper().readValue(rb.string(), typeRef);
            if (!map.containsKey("keys")) {
                return Collections.emptyList();
            }
            List<Map<String, Object>> keys = map.get("keys");
            // Each entry becomes a Jwk; an empty "keys" array gives an empty list and later a "no
            // key" error.
            return keys.stream().map(Jwk::fromValues).collect(Collectors.toList());
        } catch (IOException e) {
            logger.error("Could not retrieve pkeys, because of the following exception", e);
            return Collections.emptyList();
        }
    }

    /**
     * Retrieve a key from the key store.
     *
     * @param kid ID of the key to retrieve.
     * @return The key.
     * @throws JwkException In case of any problem.
     */
    @Nonnull
    @Override
    public Jwk get(String kid) throws JwkException {
        List<Jwk> keys = readAllJwks();
        // The kid must match exactly; a key without an id would throw NullPointerException here.
        List<Jwk> filtered = keys.stream().filter(key -> key.getId().equals(kid)).collect(Collectors.toList());
        if (filtered.isEmpty()) {
            throw new JwkException("There is no key for kid: " + kid);
        }
        // Duplicate kids are rejected instead of picking one, since the signature key would be
        // ambiguous.
        if (filtered.size() > 1) {
            throw new JwkException("There is more than one key for kid=" + kid + " ; See:\n" + filtered);
        }
        Jwk key = filtered.get(0);
        if (key == null) {
            throw new JwkException("The retrieved key is null");
        }
        return key;
    }

    /**
     * Retrieve all keys.
     *
     * @return All keys.
     */
    public List<Jwk> getAll() {
        // A fresh copy is returned so callers may modify it.
        return new ArrayList<>(readAllJwks());
    }
}
