/*
 * Logs a SAML-authenticated principal into Jira by reusing the Seraph DefaultAuthenticator
 * configured for the instance. The constructor stores that authenticator and throws for any other
 * type, so every created instance holds a non-null DefaultAuthenticator.
 * doAuthoriseUserAndEstablishSession first checks that the named user exists and is active. It
 * then either writes the principal straight into the session for service desk customers, or
 * reflectively calls the authenticator's session-establishing method. On success it records the
 * login through LoginService and publishes a LoginEvent.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.user.LoginEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerImpl;
import com.priritor.atlasplugins.samlsso.userauth.AbstractAuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Logs users in through the Seraph DefaultAuthenticator, invoking its
 * non-public login method via reflection.
 */
@JiraComponent("authenticatorHook")
public class JiraAuthenticatorHook extends AbstractAuthenticatorHook {

  private final Logger logger = LoggerFactory.getLogger(JiraAuthenticatorHook.class);

  /**
   * Seraph authenticator read when this component was built. Its exact concrete class name drives
   * the three is...Authenticator checks.
   */
  private final DefaultAuthenticator authenticator;
  private final EventPublisher eventPublisher;
  private final UserManager userManager;
  private final LoginService loginService;

  @Autowired
  public JiraAuthenticatorHook(
      @JiraImport TransactionTemplate transactionTemplate,
      @JiraImport EventPublisher eventPublisher,
      @JiraImport("jiraUserManager") UserManager userManager,
      @JiraImport LoginService loginService) {
    this.eventPublisher = eventPublisher;
    this.userManager = userManager;

    // The authenticator is read from Seraph's security configuration once, and the stored
    // reference is kept for the life of this component.
    Authenticator originalAuthenticator = SecurityConfigFactory.getInstance().getAuthenticator();
    if (originalAuthenticator instanceof DefaultAuthenticator) {
      this.authenticator = (DefaultAuthenticator) originalAuthenticator;
      this.loginService = loginService;
    } else {
      // Construction fails here, so no instance exists with a non-Default authenticator. The new
      // tracker is labelled INITIAL because no login is in progress yet.
      this.authenticator = null;
      throw new AuthenticatorHookException(
          "This authenticator of type "
              + originalAuthenticator.getClass().getCanonicalName()
              + "is not a DefaultAuthenticator.",
          new AuthenticationTrackerImpl("INITIAL"));
    }
  }

  @Override
  public String getAuthenticatorClass() {
    return this.authenticator.getClass().getCanonicalName();
  }

  @Override
  public boolean isCrowdAuthenticator() {
    // These checks compare the exact canonical class name, so a subclass of a named authenticator
    // does not match.
    return Objects.equals(
        this.authenticator.getClass().getCanonicalName(),
        "com.atlassian.jira.security.login.SSOSeraphAuthenticator");
  }

  @Override
  public boolean isDenyPasswordAuthenticator() {
    return Objects.equals(
        this.authenticator.getClass().getCanonicalName(),
        "de.priritor.samlsso.authenticator.JiraDenyPasswordAuthenticator");
  }

  @Override
  public boolean isNoSysadminDenyPasswordAuthenticator() {
    return Objects.equals(
        this.authenticator.getClass().getCanonicalName(),
        "de.priritor.samlsso.authenticator.JiraDenyPasswordForSysadminsAuthenticator");
  }

  @Override
  public boolean doAuthoriseUserAndEstablishSession(
      HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse,
      @Nonnull Principal principal,
      boolean sdCustomerLogin,
      AuthenticationTracker tracker) {

    // The user is looked up by the principal's name. A missing or inactive user raises an
    // exception instead of returning false, so the caller gets the reason.
    ApplicationUser applicationUser = userManager.getUserByName(principal.getName());
    if (applicationUser == null) {
      throw new AuthenticatorHookException(
          "Could not load application user for principal " + principal.getName(), tracker);
    }
    if (!applicationUser.isActive()) {
      throw new AuthenticatorHookException("User is not active", tracker);
    }

    boolean authenticated;
    // Service desk customers skip the Seraph login method and only get session attributes set,
    // which always counts as success.
    if (sdCustomerLogin) {
      authenticated = loginSdCustomer(httpServletRequest, principal);

    } else {
      authenticated = loginUser(httpServletRequest, httpServletResponse, principal, tracker);
    }

    // Login bookkeeping runs only after success, in this order: last-login time, failed-count
    // reset, then the LoginEvent.
    if (authenticated) {
      LoginEvent loginEvent = new LoginEvent(applicationUser);
      loginService.updateLastLoginTime(applicationUser);
      loginService.resetFailedLoginCount(applicationUser);
      eventPublisher.publish(loginEvent);
    }

    return authenticated;
  }

  @Override
  protected DefaultAuthenticator getAuthenticator() {
    return this.authenticator;
  }

  @Override
  public boolean isLoggedInUser(HttpServletRequest httpServletRequest) {
    // The answer comes from Jira's authentication context; the request argument is not consulted.
    return ComponentAccessor.getJiraAuthenticationContext().isLoggedInUser();
  }

  /**
   * Calls the non-public DefaultAuthenticator.authoriseUserAndEstablishSession(request, response,
   * principal) by looking it up on DefaultAuthenticator itself and making it accessible.
   * Method.invoke still dispatches to an override in the authenticator's runtime class.
   */
  private boolean loginUser(
      HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse,
      Principal principal,
      AuthenticationTracker tracker) {
    logger.debug("Invoking authoriseUserAndEstablishSession for {}", principal.getName());
    try {
      Class<?> authenticatorClass = DefaultAuthenticator.class;
      String methodName = "authoriseUserAndEstablishSession";
      Class<?>[] parameterTypes =
          new Class<?>[] {
            HttpServletRequest.class, HttpServletResponse.class, Principal.class,
          };
      Object[] parameters =
          new Object[] {
            httpServletRequest, httpServletResponse, principal,
          };
      Method methodToInvoke =
          authenticatorClass.getDeclaredMethod(methodName, parameterTypes);
      methodToInvoke.setAccessible(true);
      // perform logging-in the user
      Object returnValue = methodToInvoke.invoke(this.authenticator, parameters);
      // A Boolean result is unboxed as the login outcome. Any other result type is reported as a
      // hook exception.
      if (returnValue instanceof Boolean) {
        return (Boolean) returnValue;
      } else {
        throw new AuthenticatorHookException(
            "Authenticator method did not return a boolean, but a "
                + returnValue.getClass().getCanonicalName(),
            tracker);
      }
    } catch (SecurityException
        | NoSuchMethodException
        | IllegalArgumentException
        | IllegalAccessException e) {
      // These reflection failures mean the expected method could not be found or called. They are
      // reported as hook exceptions carrying the tracker.
      throw new AuthenticatorHookException(e, tracker);
    } catch (InvocationTargetException e) {
      // encapsulate causing exception, so we know what the invoked method threw
      throw new AuthenticatorHookException(e.getCause(), tracker);
    }
  }

  /**
   * Marks the principal as logged in for Seraph through session attributes alone. getSession()
   * creates a session if the request has none.
   */
  private boolean loginSdCustomer(HttpServletRequest httpServletRequest, Principal principal) {
    logger.debug("Adding SD-Customer {} to session context and returning true", principal.getName());
    // add user to session
    HttpSession httpSession = httpServletRequest.getSession();
    // Seraph's session attribute keys for the logged-in and logged-out user
    httpSession.setAttribute("seraph_defaultauthenticator_user", principal);
    // Setting a session attribute to null removes it, so any earlier logged-out marker in this
    // session is dropped.
    httpSession.setAttribute("seraph_defaultauthenticator_logged_out_user", null);
    return true;
  }
}
