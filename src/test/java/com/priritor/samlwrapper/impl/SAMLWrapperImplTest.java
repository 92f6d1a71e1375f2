/*
 * Runs SAMLWrapperImpl end to end: Jetty hosts SsoServlet at the SSO path, SamlIdentityProvider
 * acts as the IdP, and Browser fetches pages and submits the forms each side returns. Each test
 * gets a fresh IdP, server and SP key pair, and configure gives the engine the Sp configuration
 * with its single Idp plus the Trackers repository. SsoServlet lets the engine handle any SAML
 * message first and otherwise starts login or logout from the query. Handlers records what the
 * engine passes on, and every refusal comes back as status 400 with the exception message.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTracker;

import de.priritor.cert.api.CertificateAndKey;
import de.priritor.cert.impl.CertUtilImpl;

import examplehost.Browser;
import examplehost.idp.SamlIdentityProvider;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The engine as the add-on sets it up, behind a servlet at the add-on's SSO URL, against the IdP
 * replacement; a java.net.http client with cookies plays the browser and submits the posted forms.
 */
class SAMLWrapperImplTest {

    /**
     * The SP entity ID that Sp reports; the audience refusal message and the SP metadata check
     * both contain it.
     */
    private static final String SP_ENTITY_ID = "https://sp.example/samlsso";
    private final SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
    private final Trackers trackers = new Trackers();
    /**
     * One object serves as both login and logout handler; the engine calls it on Jetty threads and
     * the tests read its fields afterwards.
     */
    private final Handlers handlers = new Handlers();
    private final Browser browser = new Browser();
    private SamlIdentityProvider idp;
    private Server server;
    private Sp sp;

    @BeforeEach
    void start() throws Exception {
        // The IdP user jdoe carries two attributes; the login test expects "groups" in this order,
        // staff then dev.
        idp = new SamlIdentityProvider("https://idp.example/saml");
        idp.start();
        idp.setUser("jdoe", Map.of("email", List.of("jdoe@example.com"), "groups", List.of("staff", "dev")));
        // Port 0 lets the system pick a free port; the real port is read back from the started
        // server to build the SSO URL.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS is needed because the engine and Handlers keep the SAML name ID, IdP, session
        // index and the logout marker in the HTTP session.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new SsoServlet()), "/plugins/servlet/samlsso");
        server.setHandler(context);
        server.start();
        CertificateAndKey spKey = new CertUtilImpl().createCertificate("CN=sp");
        // Sp needs the real port, so it can only be built after server.start(); the same URL
        // serves as the ACS and SSO URL of the SP.
        sp = new Sp("http://127.0.0.1:" + server.getURI().getPort() + "/plugins/servlet/samlsso", spKey, new Idp(idp));
        // The IdP replacement gets the SP certificate, which the encryption test needs so the SP
        // key can decrypt the assertion.
        idp.setServiceProviderCertificate(spKey.getCertificate());
        // The response ID store is what the replay test depends on, since Sp enforces unique
        // response IDs.
        wrapper.setResponseIDStore(new IdStore());
        wrapper.configure(sp, trackers);
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        idp.stop();
    }

    @Test
    void loginThroughTheIdpGivesNameIdAttributesAndSession() throws Exception {
        // With the default REDIRECT binding, the GET of ?login ends on the IdP's form with the
        // SAMLResponse, and posting that form lets the engine call Handlers.login, which writes
        // "logged in jdoe".
        HttpResponse<String> page = browser.post(Browser.form(browser.get(sp.acsUrl + "?login")));

        assertEquals("logged in jdoe", page.body());
        LoginInformation login = handlers.login;
        assertEquals("jdoe", login.getNameId());
        assertEquals(idp.getEntityId(), login.getIdp());
        // "/dashboard" is the relay state SsoServlet passes to initiateLogin.
        assertEquals("/dashboard", login.getRelayState());
        assertEquals(List.of("staff", "dev"), login.getAttributes().asMap().get("groups").asStringList());
        assertEquals(List.of("jdoe@example.com"), login.getAttributes().asMap().get("email").asStringList());
        // The engine stored the name ID, the IdP entity ID and the session index in the session
        // before calling login.
        assertEquals(List.of("jdoe", idp.getEntityId(), login.getSessionIndex()), handlers.sessionAttributes);
        // The tracker SsoServlet created for this login ends with a valid response.
        assertEquals(SAMLAuthenticationTracker.SamlStatus.RESPONSE_VALID, trackers.last().getSamlStatus());
    }

    @Test
    void encryptedAssertionSentForAPostRequestIsDecryptedWithTheSpKey() throws Exception {
        // With POST binding the first page is the SP's own request form; posting it reaches the
        // IdP, whose answer is a second form holding the encrypted response.
        sp.idp.binding = SAMLWrapper.Binding.POST;
        idp.setEncryptAssertions(true);
        Browser.Form idpForm = Browser.form(browser.post(Browser.form(browser.get(sp.acsUrl + "?login"))));
        // The SAMLResponse field is Base64 XML; decoding it shows that it holds an
        // EncryptedAssertion element.
        assertTrue(new String(Base64.getDecoder().decode(idpForm.fields.get("SAMLResponse")), StandardCharsets.UTF_8).contains("EncryptedAssertion"));

        assertEquals("logged in jdoe", browser.post(idpForm).body());
    }

    @Test
    void refusesAResponseWhoseSignedContentWasChanged() throws Exception {
        Browser.Form form = Browser.form(browser.get(sp.acsUrl + "?login"));
        String xml = new String(Base64.getDecoder().decode(form.fields.get("SAMLResponse")), StandardCharsets.UTF_8);
        // Changing the name ID from jdoe to admin alters signed content, so the response's
        // signature no longer matches.
        form.fields.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.replace(">jdoe<", ">admin<").getBytes(StandardCharsets.UTF_8)));

        assertEquals("400 The signature of the response is not valid", refusal(browser.post(form)));
    }

    @Test
    void refusesAnAssertionForAnotherAudience() throws Exception {
        // The IdP now issues assertions for another audience, which the engine refuses by naming
        // the SP entity ID.
        idp.setAudience("https://other.example");
        assertEquals("400 The assertion is not meant for " + SP_ENTITY_ID, refusal(browser.post(Browser.form(browser.get(sp.acsUrl + "?login")))));
    }

    @Test
    void refusesAnExpiredAssertionButAllowsTheClockSkew() throws Exception {
        // Sp allows 60 seconds of clock skew: an IdP clock 5 min 30 s behind still passes, while
        // 10 minutes behind ends in an "expired at" refusal.
        idp.setClockOffset(Duration.ofMinutes(-5).minusSeconds(30));
        assertEquals("logged in jdoe", browser.post(Browser.form(browser.get(sp.acsUrl + "?login"))).body());

        idp.setClockOffset(Duration.ofMinutes(-10));
        assertTrue(refusal(browser.post(Browser.form(browser.get(sp.acsUrl + "?login")))).startsWith("400 The assertion expired at "));
    }

    @Test
    void refusesAResponseTakenBefore() throws Exception {
        Browser.Form form = Browser.form(browser.get(sp.acsUrl + "?login"));
        assertEquals("logged in jdoe", browser.post(form).body());

        // Posting the same form again reuses a response ID already in IdStore, so it is refused;
        // the pattern expects the IdP's IDs to start with "_idp".
        assertTrue(refusal(browser.post(form)).matches("400 The response _idp\\w+ was taken before"));
    }

    @Test
    void logoutIsSentToTheIdpAndItsAnswerShowsTheLoggedOutPage() throws Exception {
        // The login comes first so that a SAML session exists to log out from.
        browser.post(Browser.form(browser.get(sp.acsUrl + "?login")));

        // ?logout makes the engine call Handlers.logout, which marks the session, and send a
        // logout request to the IdP; the IdP's answer form, posted back, shows the logged-out
        // page.
        HttpResponse<String> page = browser.post(Browser.form(browser.get(sp.acsUrl + "?logout")));

        assertEquals(List.of("jdoe"), idp.getLoggedOutNameIds());
        // The page shows the session marker "here" and the single message the engine passed to
        // showLoggedOutPage.
        assertEquals("logged out here; page [info: You have been logged out at the identity provider, too.]", page.body());
    }

    @Test
    void logoutRequestOfTheIdpEndsTheSessionAndIsAnswered() throws Exception {
        browser.post(Browser.form(browser.get(sp.acsUrl + "?login")));
        String sessionIndex = handlers.login.getSessionIndex();

        // The IdP starts this logout: its page is a form carrying a logout request, which is
        // posted to the SP, and the SP's logout response is answered with the IdP's own page.
        HttpResponse<String> answer = browser.post(Browser.form(browser.get(idp.getBaseUrl() + "/initiate-logout")));

        // The engine passes the session index, name ID and IdP entity ID from the login to the
        // IdP-initiated logout handler.
        assertEquals("logged out by IdP: " + sessionIndex + " jdoe " + idp.getEntityId(), handlers.idpLogout);
        assertEquals("Logout response: urn:oasis:names:tc:SAML:2.0:status:Success", answer.body());
        // Because isSendLogoutResponseAfterLogoutRequest is true, the SP answered with a Success
        // status, which the IdP recorded.
        assertEquals(List.of("urn:oasis:names:tc:SAML:2.0:status:Success"), idp.getReceivedLogoutStatuses());
    }

    @Test
    void readsIdpMetadataOnlyWithTheSignatureAskedForAndWritesSpMetadata() throws Exception {
        // No certificate is given here, so the metadata is read without a signature check.
        IdPMetadata metadata = wrapper.readIdPMetadata(idp.getBaseUrl() + "/metadata", false, null);

        assertEquals(idp.getEntityId(), metadata.getIdpId());
        assertEquals(idp.getSsoUrl(), metadata.getRedirectBindingURL());
        assertEquals(idp.getSloUrl(), metadata.getPostBindingLogoutURL());
        assertEquals(1, metadata.getCertificates().size());
        // The Groovy expression walks the parsed metadata map with safe navigation and falls back
        // to "IdP $id", which would be "IdP 3" if any step were missing; here the metadata's
        // display name is found.
        Binding binding = new Binding(new HashMap<>(Map.of("md", metadata, "id", 3)));
        assertEquals("Example IdP", new GroovyShell(binding).evaluate(
                "md.data?.'md:EntityDescriptor'?._value?.'md:IDPSSODescriptor'?._value?.'md:Extensions'?.'mdui:UIInfo'?._value"
                        + "?.'mdui:DisplayName'?._value?.getAt(0) ?: \"IdP $id\""));
        // Asking for the same metadata with the IdP's certificate PEM throws MetadataException.
        assertThrows(MetadataException.class, () -> wrapper.readIdPMetadata(idp.getBaseUrl() + "/metadata", false, idp.getCertificatePEM()));

        String spMetadata = wrapper.createMetadata(sp.acsUrl, SP_ENTITY_ID, true, true, true, true);
        assertTrue(spMetadata.contains("entityID=\"" + SP_ENTITY_ID + "\""));
        assertTrue(spMetadata.contains("AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""));
    }

    /**
     * Joins status and body, for example "400 The signature of the response is not valid".
     */
    private static String refusal(HttpResponse<String> page) {
        return page.statusCode() + " " + page.body();
    }

    // the host side

    private final class SsoServlet extends HttpServlet {
        /**
         * The engine gets each request first; only if it returns false is the query read to start
         * a login or logout.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                if (wrapper.handleSAMLMessage(req, resp, handlers, handlers)) {
                    return;
                }
                if (req.getParameter("login") != null) {
                    wrapper.initiateLogin(req, resp, idp.getEntityId(), "/dashboard", Map.of(), sp.acsUrl, trackers.create());
                } else if (req.getParameter("logout") != null) {
                    wrapper.initiateSingleLogout(req, resp, handlers, trackers.create());
                }
            } catch (Exception e) {
                resp.setStatus(400);
                resp.getWriter().write(e.getMessage());
            }
        }
    }

    /**
     * Records the engine's callbacks in fields so the tests can assert on them, and writes short
     * page texts the tests compare.
     */
    private static final class Handlers implements LoginHandler, LogoutHandler {
        /**
         * The fields are volatile because Jetty threads write them while the test thread reads
         * them.
         */
        volatile LoginInformation login;
        volatile List<Object> sessionAttributes;
        volatile String idpLogout;

        @Override
        public void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, SAMLAuthenticationTracker tracker,
                          String sessionIndex, String nameId, String idpId) throws IOException {
            login = loginInformation;
            sessionAttributes = List.of(req.getSession().getAttribute("samlNameID"), req.getSession().getAttribute("identityProvider"),
                    req.getSession().getAttribute("samlSessionIndex"));
            resp.getWriter().write("logged in " + nameId);
        }

        @Override
        public void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean rememberMe,
                                        SAMLAuthenticationTracker tracker) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) {
            // The marker left by the SP-started logout is read back in showLoggedOutPage at the
            // end of the same session.
            req.getSession().setAttribute("loggedOut", "here");
        }

        @Override
        public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, String sessionIndex,
                           String nameId, String idpId) {
            idpLogout = "logged out by IdP: " + sessionIndex + " " + nameId + " " + idpId;
        }

        @Override
        public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker,
                                      List<LogoutPageMessage> messages) throws IOException {
            resp.getWriter().write("logged out " + req.getSession().getAttribute("loggedOut") + "; page " + messages);
        }
    }

    // the add-on's configuration, trackers and response ids, as far as the engine reads them

    private static final class Sp implements SAMLWrapperConfiguration {
        final String acsUrl;
        final CertificateAndKey key;
        final Idp idp;

        Sp(String acsUrl, CertificateAndKey key, Idp idp) {
            this.acsUrl = acsUrl;
            this.key = key;
            this.idp = idp;
        }

        public String getEntityId() { return SP_ENTITY_ID; }
        public String getPostBindingURL() { return acsUrl; }
        public String getRedirectBindingURL() { return acsUrl; }
        public String getCanonicalSSOURL() { return acsUrl; }
        public String getAbsoluteSsoURL() { return acsUrl; }
        /**
         * Only one IdP is configured, so lookup by entity ID returns it for its own ID and null
         * for any other.
         */
        public List<? extends SAMLWrapperIdpConfiguration> getIdPConfigurations() { return List.of(idp); }
        public SAMLWrapperIdpConfiguration getSAMLWrapperIdpConfigurationByEntityId(String entityId) {
            return idp.getIdpId().equals(entityId) ? idp : null;
        }
        public MetadataInformation getMetadataInformation() { return new MetadataInformationImpl(); }
        public String getCertificatePEM() { return key.getCertificatePEM(); }
        public String getPrivateKeyPEM() { return key.getPrivateKeyPEM(); }
        /**
         * Validity dates are enforced with 60 seconds of skew and response IDs must be unique; the
         * expiry and replay tests rely on these values.
         */
        public boolean isEnforceResponseValidityDates() { return true; }
        public int getClockSkew() { return 60; }
        public boolean isEnforceResponseIDUniqueness() { return true; }
    }

    /**
     * IdP settings for the engine, mostly taken from the running IdP replacement; the IdP signs
     * with the certificate returned in getCertificatePEMs.
     */
    private static final class Idp implements SAMLWrapperIdpConfiguration {
        final SamlIdentityProvider idp;
        /**
         * REDIRECT by default; the encryption test switches it to POST for both login and logout.
         */
        volatile SAMLWrapper.Binding binding = SAMLWrapper.Binding.REDIRECT;

        Idp(SamlIdentityProvider idp) {
            this.idp = idp;
        }

        public String getIdpId() { return idp.getEntityId(); }
        public List<String> getAcceptedIssuers() { return List.of(); }
        public String getPostBindingURL() { return idp.getSsoUrl(); }
        public String getRedirectBindingURL() { return idp.getSsoUrl(); }
        public String getPostBindingLogoutURL() { return idp.getSloUrl(); }
        public String getRedirectBindingLogoutURL() { return idp.getSloUrl(); }
        public String getPostBindingLogoutResponseURL() { return null; }
        public String getRedirectBindingLogoutResponseURL() { return null; }
        public List<String> getCertificatePEMs() { return List.of(idp.getCertificatePEM()); }
        public boolean isCheckCertificateValidity() { return false; }
        public boolean isEnableSingleLogout() { return true; }
        public String getRelayStateParameterName() { return null; }
        /**
         * Requests to the IdP are signed with the SP key.
         */
        public boolean isSignRequests() { return true; }
        public SAMLWrapper.Binding getSelectedLoginBinding() { return binding; }
        public SAMLWrapper.Binding getSelectedLogoutBinding() { return binding; }
        public SAMLWrapper.NameIdFormat getNameIdFormatInRequest() { return SAMLWrapper.NameIdFormat.UNSPECIFIED; }
        public AuthnContextComparisonType getAuthnContextComparisonType() { return AuthnContextComparisonType.none; }
        public List<String> getAuthnContextClassRefs() { return List.of(); }
        public List<String> getAuthnContextDeclRefs() { return List.of(); }
        public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse() { return SAMLWrapper.ProtocolBindingOfResponse.POST; }
        /**
         * Unsigned logout messages and logout requests without a session index are not accepted,
         * and a logout request is answered with a logout response.
         */
        public boolean isAcceptUnsignedLogoutRequest() { return false; }
        public boolean isAcceptUnsignedLogoutResponse() { return false; }
        public boolean isAcceptLogoutRequestWithoutSessionIndex() { return false; }
        public boolean isSendLogoutResponseAfterLogoutRequest() { return true; }
        public boolean isUseUrlFromRequest() { return false; }
    }

    /**
     * Keeps trackers in memory under ids "T1", "T2" and so on, numbered from the current map size,
     * and remembers the order in which they were created so the tests can fetch the latest.
     */
    private static final class Trackers implements SAMLAuthenticationTrackerRepository<SimpleSAMLAuthenticationTracker> {
        private final Map<String, SimpleSAMLAuthenticationTracker> all = new ConcurrentHashMap<>();
        private final List<SimpleSAMLAuthenticationTracker> created = new ArrayList<>();

        public boolean has(String id) { return all.containsKey(id); }
        public SimpleSAMLAuthenticationTracker get(String id, boolean createIfMissing) {
            // With createIfMissing a tracker is created under an unknown id; without it an unknown
            // id gives null.
            return createIfMissing ? all.computeIfAbsent(id, SimpleSAMLAuthenticationTracker::new) : all.get(id);
        }
        /**
         * Synchronized so that reading the size, adding the tracker and appending it to the list
         * happen as one step.
         */
        public synchronized SimpleSAMLAuthenticationTracker create() {
            SimpleSAMLAuthenticationTracker tracker = get("T" + (all.size() + 1), true);
            created.add(tracker);
            return tracker;
        }
        /**
         * Empties the map whatever the given age.
         */
        public void cleanup(int maxAgeInSeconds) { all.clear(); }
        /**
         * Returns the most recently created tracker; with none created, the list lookup at index
         * -1 throws.
         */
        synchronized SimpleSAMLAuthenticationTracker last() { return created.get(created.size() - 1); }
    }

    private static final class IdStore implements ResponseIDStore {
        /**
         * A concurrent set, since the engine adds IDs while handling requests on server threads.
         */
        private final Set<String> ids = ConcurrentHashMap.newKeySet();

        public boolean contains(String id) { return ids.contains(id); }
        public void add(String id) { ids.add(id); }
        public Collection<String> getIds() { return ids; }
        /**
         * Clears every stored ID whatever the given age.
         */
        public void cleanup(long maxAgeInMilliseconds) { ids.clear(); }
    }
}
