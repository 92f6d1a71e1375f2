/*
 * Drives SAML and OIDC single sign-on and single logout end to end: an example host, an in-process
 * SAML identity provider or OIDC provider, and a Jetty server of the test that hands requests to
 * the host's SSO beans. Every flow test first calls startSaml or startOidc. These start the host
 * and the provider and build one IdP configuration with id 1 and weight 1. They then let the
 * test's Consumer adjust the whole ConfigurationData and apply it through RunningConfiguration;
 * the SAML path also starts the service provider. The helpers, the servlets and the assertions
 * share the fields host, samlIdp, oidcIdp, sp, spUrl, loginTracker and tokens, and stop shuts down
 * whatever was started after each test. The one Browser carries its cookies from login through
 * whoami to logout, so the assertions see the session that the flow opened.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.SingleLogoutService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.idpselection.DefaultIdpSelector;
import com.priritor.atlasplugins.samlsso.oidc.OidcService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.builtin.disableInactive.CleanupInactiveUsersFunction;

import examplehost.Browser;
import examplehost.ExampleHost;
import examplehost.HostUserManager;
import examplehost.idp.SamlIdentityProvider;
import examplehost.oidc.OidcProvider;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login and logout flows through the beans the example host created. /plugins/servlet/samlsso answers with the
 * licence message, as the licence stand-in has none; the work behind that check is done here by a servlet of the
 * test ("the service provider") that calls the code SamlSsoServlet guards: the engine with the product's login and
 * logout handlers. A java.net.http client with cookies plays the browser and submits the auto-posted forms.
 */
class SsoFlowsTest {

    /**
     * JUnit 5 by default makes a new instance per test method, so each test starts with a fresh
     * Browser and empty cookies.
     */
    private final Browser browser = new Browser();
    /**
     * Every ssoservlettoken the service provider servlet receives, in order of arrival; tests read
     * it to check the token's form and to replay one.
     */
    private final List<String> tokens = new ArrayList<>();
    private ExampleHost host;
    private SamlIdentityProvider samlIdp;
    private OidcProvider oidcIdp;
    private Server sp;
    private String spUrl;
    /**
     * Tracker of the latest login started, replaced by the service provider servlet on each SAML
     * login and by loginWithOidc; the token login is given this same tracker, so its status shows
     * how the login ended.
     */
    private AuthenticationTracker loginTracker;

    /**
     * Stops the service provider first, then the identity providers, then the host; anything a
     * test never started is skipped.
     */
    @AfterEach
    void stop() throws Exception {
        // Each method reference becomes an AutoCloseable whose close is that stop call, and null
        // stands for a part not started, so a test that failed midway through startSaml still
        // stops what did start.
        for (AutoCloseable running : new AutoCloseable[] {sp == null ? null : sp::stop, samlIdp == null ? null : samlIdp::stop,
                oidcIdp == null ? null : oidcIdp::stop, host == null ? null : host::stop}) {
            if (running != null) {
                running.close();
            }
        }
    }

    /**
     * Reads a bean from the running host's application context, so it may only be called after
     * host.start.
     */
    private <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    /**
     * Id of the first directory of the host's user store; startSaml puts new SSO users there and
     * the tests add their users to it.
     */
    private long directory() {
        return host.getUserStore().getDirectories().get(0).id;
    }

    @Test
    void theSsoServletAnswersWithTheLicenceMessageFromTheStart() throws Exception {
        // One fresh host per product, started on port 0; the field is set back to null after stop
        // so the AfterEach method does not stop it a second time.
        for (String product : ExampleHost.PRODUCTS) {
            host = new ExampleHost(product);
            host.start(0);
            HttpResponse<String> page = browser.get(host.getBaseUrl() + "/plugins/servlet/samlsso?idp=1");
            assertEquals(200, page.statusCode(), product);
            // The expected text comes from the LicenseChecker bean itself, so the test does not
            // depend on the message's wording.
            assertTrue(page.body().contains(bean(LicenseChecker.class).checkLicense().getMessage()), product + ": " + page.body());
            host.stop();
            host = null;
        }
    }

    @Test
    void samlLoginCreatesTheUserAndLogsItIntoTheSessionThroughATokenOnTheIssueTracker() throws Exception {
        startSaml("jira");

        // A plain GET matches none of the servlet's other branches, so it starts a
        // redirect-binding login at the SAML IdP; the IdP's answer is an auto-posted form, which
        // Browser.form reads and post submits back to the same servlet.
        browser.post(Browser.form(browser.get(spUrl + "/plugins/servlet/samlsso")));

        assertEquals("jdoe@example.com", host.getUserStore().findUser("jdoe").get().email);
        assertEquals(1, tokens.size());
        // The token handed to the servlet begins with the id of the login's tracker and a hyphen.
        assertTrue(tokens.get(0).startsWith(loginTracker.getTrackerId() + "-"), tokens.get(0));
        assertEquals("jdoe", browser.get(spUrl + "/whoami").body());
        assertEquals(Status.LOGGED_IN, loginTracker.getStatus());
        // authenticateByToken fails for a token already used, and the servlet wraps that in a
        // ServletException, which comes back as status 500.
        assertEquals(500, browser.get(spUrl + "/plugins/servlet/samlsso?ssoservlettoken=" + tokens.get(0)).statusCode(), "a token logs in once");
        AtlasUserAdapter users = bean(AtlasUserAdapter.class);
        SyncStatus status = bean(SyncStatusRepository.class).create("inactive");
        // Run on jdoe with the threshold "30", the inactive-user cleanup leaves the user
        // NOT_MODIFIED, which holds only because the SSO login recorded a login time.
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, new CleanupInactiveUsersFunction("30", users, status, true, CleanupBehaviour.DISABLE, false)
                .apply(users.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "jdoe", directory())).getResultingUser().get(), status, false)
                .get().getOperation(), "the login time is recorded");
    }

    @Test
    void aLoginByEmailTakesTheOneActiveUserAmongSeveralWithThatEmail() throws Exception {
        // Users are now looked up by ATTR_EMAIL, the target of the IdP's email attribute, instead
        // of by name; enableUserCreation stays on, so the result shows that the active match is
        // taken rather than a new user made.
        startSaml("jira", data -> data.idpConfigurations.get(0).findByAttributeName = "ATTR_EMAIL");
        host.getUserStore().addUser(directory(), "a-former", "Former A", "jdoe@example.com", "secret").active = false;
        host.getUserStore().addUser(directory(), "b-former", "Former B", "jdoe@example.com", "secret").active = false;
        host.getUserStore().addUser(directory(), "jane", "Jane Doe", "jdoe@example.com", "secret");

        browser.post(Browser.form(browser.get(spUrl + "/plugins/servlet/samlsso")));

        assertEquals("jane", browser.get(spUrl + "/whoami").body());
    }

    @Test
    void aLoginByEmailTakesTheUserOfALaterDirectoryWhenTheLookupInAnEarlierOneFails() throws Exception {
        startSaml("jira", data -> data.idpConfigurations.get(0).findByAttributeName = "ATTR_EMAIL");
        // Two active users share the email in the first directory, so the lookup there has no
        // single match, and the login falls through to jane in the directory added next.
        host.getUserStore().addUser(directory(), "a-jdoe", "A Doe", "jdoe@example.com", "secret");
        host.getUserStore().addUser(directory(), "b-jdoe", "B Doe", "jdoe@example.com", "secret");
        host.getUserStore().addUser(host.getUserStore().addDirectory("Second", "INTERNAL").id, "jane", "Jane Doe", "jdoe@example.com", "secret");

        browser.post(Browser.form(browser.get(spUrl + "/plugins/servlet/samlsso")));

        assertEquals("jane", browser.get(spUrl + "/whoami").body());
    }

    @Test
    void aPortalCustomerLoggedInThroughSsoIsTheSessionsUser() throws Exception {
        startSaml("jira");

        // The target goes to initiateLogin as the relay target; the session user must be the
        // customer either way.
        browser.post(Browser.form(browser.get(spUrl + "/plugins/servlet/samlsso?target=/servicedesk/customer/portal/1")));

        assertEquals("jdoe", browser.get(spUrl + "/whoami").body());
    }

    @Test
    void oidcLoginAndSingleLogoutThroughTheProviderReplacementOpenAndEndTheHostSession() throws Exception {
        startOidc("confluence");
        // Without a host session the admin REST resource refuses with 403; the same call gives 200
        // after login and 403 again after logout, which brackets the session's lifetime.
        assertEquals(403, browser.get(host.getBaseUrl() + "/rest/samlsso-admin/1.0/config").statusCode());

        // The OIDC login runs against the host itself, not the test's service provider, since
        // startOidc starts none.
        loginWithOidc();
        assertEquals(Status.LOGGED_IN, loginTracker.getStatus());
        assertEquals(200, browser.get(host.getBaseUrl() + "/rest/samlsso-admin/1.0/config").statusCode());

        // The logout goes through the host's own servlet. The provider records the subject it
        // logged out, and the browser ends on the provider's end-session URL with an
        // id_token_hint.
        HttpResponse<String> page = browser.get(host.getBaseUrl() + "/plugins/servlet/samlsso/logout");
        assertEquals(List.of("admin"), oidcIdp.getLoggedOutSubjects());
        assertTrue(page.uri().toString().startsWith(oidcIdp.getBaseUrl() + "/logout?id_token_hint="), page.uri().toString());
        assertEquals(403, browser.get(host.getBaseUrl() + "/rest/samlsso-admin/1.0/config").statusCode());
    }

    @Test
    void samlSingleLogoutIsAnsweredByTheIdpAndEndsTheSession() throws Exception {
        // REDIRECT_ALL sends the browser to the plugin's logged-out page after the logout, as the
        // assertion on the final URI checks; jdoe exists beforehand, so the login finds that user
        // rather than creating one.
        startSaml("bitbucket", data -> data.overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_ALL);
        host.getUserStore().addUser(directory(), "jdoe", "J Doe", "jdoe@example.com", "pw");
        browser.post(Browser.form(browser.get(spUrl + "/plugins/servlet/samlsso")));
        assertEquals("jdoe", browser.get(spUrl + "/whoami").body());

        // "?logout" has an empty value, and getParameter then returns "" rather than null, so the
        // servlet takes the single-logout branch; the IdP's auto-posted answer is posted back and
        // consumed by handleSAMLMessage.
        HttpResponse<String> page = browser.post(Browser.form(browser.get(spUrl + "/plugins/servlet/samlsso?logout")));

        assertEquals(List.of("jdoe"), samlIdp.getLoggedOutNameIds());
        assertTrue(page.uri().getPath().endsWith("/plugins/servlet/samlsso/loggedoutpage"), page.uri().toString());
        // The whoami servlet writes an empty body when the request has no remote user.
        assertEquals("", browser.get(spUrl + "/whoami").body());
    }

    // the rules the flows rest on

    @Test
    void theDefaultIdpIsTheOneOfLowestWeight() throws Exception {
        // Weights end as 7, 3 and 5 for ids 1, 2 and 3; the lowest, 3, belongs to id 2, the id the
        // selector must return.
        startSaml("bamboo", data -> {
            data.idpConfigurations.get(0).weight = 7;
            // Each copy is taken from the first IdP after its weight was set to 7, then gets its
            // own id, weight, idpId and name.
            data.idpConfigurations.add(copy(data.idpConfigurations.get(0), 2, 3, "https://idp2.example"));
            data.idpConfigurations.add(copy(data.idpConfigurations.get(0), 3, 5, "https://idp3.example"));
        });

        assertEquals(2, bean(DefaultIdpSelector.class).getDefaultIdPId());
    }

    @Test
    void theGitServerRefusesPasswordLoginsButOfSystemAdministratorsAndThePasswordGroup() throws Exception {
        // With password authentication blocked, bob is refused with 401. Carol, a member of the
        // allow-password-login group, and the host's admin still get the 302 of a successful
        // login.
        startSaml("bitbucket", data -> data.blockPasswordAuthentication = true);
        host.getUserStore().addUser(directory(), "bob", "Bob", "bob@example.com", "pw");
        host.getUserStore().addUser(directory(), "carol", "Carol", "carol@example.com", "pw");
        host.getUserStore().addGroup(directory(), "allow-password-login");
        host.getUserStore().addUserToGroup(directory(), "carol", "allow-password-login");

        assertEquals(401, passwordLogin("bob", "pw").statusCode());
        assertEquals(302, passwordLogin("carol", "pw").statusCode());
        assertEquals(302, passwordLogin("admin", "admin").statusCode());
    }

    @Test
    void theCustomerPortalLoginIsLeftToTheHostWhileTheAppHasNoLicence() throws Exception {
        startSaml("jira", data -> data.redirectServiceDeskLogin = true);

        // With no licence, the portal login page is neither redirected nor served by the plugin:
        // the final URI is unchanged and the host answers 404.
        HttpResponse<String> page = browser.get(host.getBaseUrl() + "/servicedesk/customer/portal/1/user/login");

        assertEquals(host.getBaseUrl() + "/servicedesk/customer/portal/1/user/login", page.uri().toString());
        assertEquals(404, page.statusCode());
    }

    /**
     * A new HttpClient per call carries no cookies and, by default, follows no redirects, so the
     * 302 of an accepted login is the status returned; user and password go into the body
     * unencoded, so they must hold no characters that need form encoding.
     */
    private HttpResponse<String> passwordLogin(String user, String password) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("os_username=" + user + "&os_password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static SamlIdpConfigurationData copy(CommonIdpConfigurationData idp, int id, int weight, String idpId) {
        // The cast means idp must be a SamlIdpConfigurationData, or the copy fails with
        // ClassCastException.
        SamlIdpConfigurationData other = new SamlIdpConfigurationData((SamlIdpConfigurationData) idp);
        other.id = id;
        other.weight = weight;
        other.idpId = idpId;
        other.name = "IdP " + id;
        return other;
    }

    // the IdPs and the service provider

    private void startSaml(String product) throws Exception {
        // A Consumer that changes nothing, for tests that keep the default settings.
        startSaml(product, data -> { });
    }

    private void startSaml(String product, Consumer<ConfigurationData> settings) throws Exception {
        host = new ExampleHost(product);
        host.start(0);
        samlIdp = new SamlIdentityProvider("https://idp.example/saml");
        samlIdp.start();
        // The IdP's user jdoe gets email and displayName attributes, which the mappings below send
        // to ATTR_EMAIL and ATTR_FULLNAME; the NameID becomes ATTR_NAME.
        samlIdp.setUser("jdoe", Map.of("email", List.of("jdoe@example.com"), "displayName", List.of("J Doe")));
        SamlIdpConfigurationData idp = new SamlIdpConfigurationData();
        common(idp, ProtocolType.SAML, samlIdp.getEntityId());
        idp.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
        idp.redirectBindingURL = samlIdp.getSsoUrl();
        idp.redirectBindingLogoutURL = samlIdp.getSloUrl();
        idp.selectedLogoutBinding = SamlIdpConfigurationData.LogoutBinding.REDIRECT;
        // The certificate and mapping lists are wrapped in ArrayLists so the configuration holds
        // lists that can be changed later, which List.of alone would not allow.
        idp.certificates = new ArrayList<>(List.of(samlIdp.getCertificatePEM()));
        idp.relayStateParameterName = "RelayState";
        idp.enableUserCreation = true;
        // New users created by the SSO login land in the host's first directory.
        idp.directoryIdForNewUsers = directory();
        idp.attributeTransformations = new ArrayList<>(List.of(mapping("ATTR_NAMEID", "ATTR_NAME"), mapping("email", "ATTR_EMAIL"),
                mapping("displayName", "ATTR_FULLNAME")));
        // Configuration comes before startServiceProvider; configure also checks that
        // SamlSsoService reports ready, which the service provider servlet relies on.
        configure(idp, settings);
        startServiceProvider();
    }

    private void startOidc(String product) throws Exception {
        host = new ExampleHost(product);
        host.start(0);
        oidcIdp = new OidcProvider("client", "secret");
        oidcIdp.start();
        oidcIdp.setUser("admin", Map.of("email", "admin@example.com"));
        OidcIdpConfigurationData idp = new OidcIdpConfigurationData();
        // The idpId is "client", the same key loginWithOidc uses to fetch the running IdP
        // configuration.
        common(idp, ProtocolType.OIDC, "client");
        idp.clientId = "client";
        idp.clientSecret = "secret";
        idp.scopes = new ArrayList<>(List.of("openid"));
        idp.issuer = oidcIdp.getIssuer();
        idp.authEndpoint = oidcIdp.getBaseUrl() + "/authorize";
        idp.tokenEndpoint = oidcIdp.getBaseUrl() + "/token";
        idp.userInfoEndpoint = oidcIdp.getBaseUrl() + "/userinfo";
        idp.jwksUri = oidcIdp.getBaseUrl() + "/jwks";
        idp.supportedSigningAlgorithms = new ArrayList<>(List.of("RS256"));
        idp.doSingleLogout = true;
        idp.endSessionEndpoint = oidcIdp.getBaseUrl() + "/logout";
        // Only the subject is mapped, to ATTR_NAME, so the provider's user "admin" logs in as the
        // host's admin.
        idp.attributeTransformations = new ArrayList<>(List.of(mapping("sub", "ATTR_NAME")));
        configure(idp, data -> { });
    }

    /**
     * Settings every IdP in these tests shares: id 1, weight 1, the URL taken from the request,
     * and user updates driven by the IdP's attributes.
     */
    private static void common(CommonIdpConfigurationData idp, ProtocolType protocol, String idpId) {
        idp.protocolType = protocol;
        idp.id = 1;
        idp.weight = 1;
        idp.name = "IdP";
        idp.idpId = idpId;
        idp.useUrlFromRequest = true;
        idp.userUpdateMethod = CommonIdpConfigurationData.UserUpdateMethod.SAML;
    }

    private static AttributeTransformationConfig mapping(String source, String target) {
        // A simple transformation that copies the source attribute to a system attribute of the
        // host user.
        return AttributeTransformationConfig.simple(source, Target.Type.SYSTEM, target);
    }

    private void configure(CommonIdpConfigurationData idp, Consumer<ConfigurationData> settings) {
        RunningConfiguration configuration = bean(RunningConfiguration.class);
        // Works on the running configuration's current data, adds the IdP, then lets the test
        // change anything before it is applied.
        ConfigurationData data = configuration.getConfigurationData();
        data.idpConfigurations.add(idp);
        settings.accept(data);
        // update returns false when the data is rejected; the failure message, built only on
        // failure, is the validator's result as JSON.
        assertTrue(configuration.update(data), () -> Utils.asJsonString(bean(ConfigurationDataValidator.class).validate(data)));
        assertTrue(bean(SamlSsoService.class).isReady());
    }

    /** Sends the browser to the provider as SamlSsoServlet does for an OIDC IdP, then follows the provider's answer. */
    private void loginWithOidc() throws Exception {
        // A new tracker set to OIDC, as the login must be tracked the way SamlSsoServlet tracks
        // one.
        loginTracker = bean(AuthenticationTrackerRepository.class).create();
        loginTracker.setProtocolType(ProtocolType.OIDC);
        AtomicReference<String> location = new AtomicReference<>();
        // A proxy HttpServletResponse that only records the sendRedirect location and returns null
        // from every method, so OidcService may call only methods that return void or objects on
        // it; a method that returns a primitive would throw a NullPointerException.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendRedirect")) {
                        location.set((String) args[0]);
                    }
                    return null;
                });
        OidcService.initiateLogin((OidcRunningIdpConfiguration) bean(RunningConfiguration.class).getRunningIdpConfiguration("client"),
                response, host.getBaseUrl(), loginTracker);
        // The browser follows the authorize URL; the provider's answer is an auto-posted form that
        // carries the login back to the host.
        browser.post(Browser.form(browser.get(location.get())));
    }

    /** The host side of SamlSsoServlet behind its licence check, and who is logged into this server's session. */
    private void startServiceProvider() throws Exception {
        // Both handlers are fetched once, before the servlet serves any request; the other beans
        // are looked up on each request.
        LoginHandler loginHandler = bean(LoginHandler.class);
        LogoutHandler logoutHandler = bean(LogoutHandler.class);
        // Port 0 lets the system pick a free port; spUrl is read from the started server below.
        sp = new Server(0);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Cookies are not kept apart by port, so this server's session cookie gets its own name so
        // that it does not meet the host's cookie.
        context.getSessionHandler().getSessionCookieConfig().setName("SPSESSION");
        // The host's authentication filters wrap this context, so HostUserManager can read the
        // logged-in user in the whoami servlet.
        host.addAuthenticationFilters(context);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
                try {
                    // A token request is handled first, so it is never parsed as a SAML message
                    // and never starts a new login.
                    String token = req.getParameter("ssoservlettoken");
                    if (token != null) {
                        tokens.add(token);
                        loginHandler.authenticateByToken(req, resp, token, false, loginTracker);
                    } else if (bean(SamlSsoService.class).getSamlWrapper().handleSAMLMessage(req, resp, loginHandler, logoutHandler)) {
                        return;
                    } else if (req.getParameter("logout") != null) {
                        bean(SingleLogoutService.class).doSingleLogout(req, resp);
                    } else {
                        // Each new login gets a new tracker, which replaces the field that the
                        // token branch and the assertions read.
                        loginTracker = bean(AuthenticationTrackerRepository.class).create();
                        loginTracker.setProtocolType(ProtocolType.SAML);
                        // The target defaults to "/"; the response URL is this same servlet, so
                        // the IdP's answer comes back through handleSAMLMessage.
                        bean(SamlSsoService.class).getSamlWrapper().initiateLogin(req, resp, samlIdp.getEntityId(),
                                req.getParameter("target") == null ? "/" : req.getParameter("target"), Map.of(),
                                spUrl + "/plugins/servlet/samlsso", loginTracker);
                    }
                } catch (Exception e) {
                    // Checked exceptions are wrapped in ServletException, which Jetty answers with
                    // status 500, the status that test asserts for a replayed token.
                    throw new ServletException(e);
                }
            }
        }), "/plugins/servlet/samlsso");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String user = HostUserManager.remoteUserName(req);
                // An empty body stands for no logged-in user, which the logout test compares
                // against "".
                resp.getWriter().write(user == null ? "" : user);
            }
        }), "/whoami");
        sp.setHandler(context);
        sp.start();
        // The URL uses the loopback address with the port the server actually bound.
        spUrl = "http://127.0.0.1:" + sp.getURI().getPort();
    }
}
