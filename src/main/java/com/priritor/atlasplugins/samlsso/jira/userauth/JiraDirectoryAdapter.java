/*
 * Supplies the Jira-specific parts of the directory adapter used by the SSO flow, on top of a
 * shared base that receives the remote directory adapter, transaction template and Crowd directory
 * services. Group existence is answered through Jira's group picker search, while the group-name
 * listing is always empty. Before a user is authenticated, it can publish Jira's
 * BeforeUserAuthenticate event. That event class is loaded by name at runtime, so the adapter
 * still works where the class is absent.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.userauth.AbstractDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exported as a service under the DirectoryAdapter interface, so other plugin modules can obtain
 * it through that interface.
 */
@JiraComponent
@ExportAsService(DirectoryAdapter.class)
public class JiraDirectoryAdapter extends AbstractDirectoryAdapter {

  private final GroupPickerSearchService groupPickerSearchService;
  private final EventPublisher eventPublisher;

  private static final Logger logger = LoggerFactory.getLogger(JiraDirectoryAdapter.class);

  @Autowired
  public JiraDirectoryAdapter(
      RemoteDirectoryAdapter remoteDirectoryAdapter,
      @JiraImport TransactionTemplate transactionTemplate,
      @JiraImport DirectoryManager directoryManager,
      @JiraImport CrowdDirectoryService crowdDirectoryService,
      @JiraImport GroupPickerSearchService groupPickerSearchService,
      @JiraImport EventPublisher eventPublisher) {
    super(remoteDirectoryAdapter, transactionTemplate, directoryManager, crowdDirectoryService);
    this.groupPickerSearchService = groupPickerSearchService;
    this.eventPublisher = eventPublisher;
  }

  @Override
  @Nonnull
  public List<String> getGroupNames() {
    // Always returns an empty list, so callers that list groups get no names from this adapter.
    return Collections.emptyList();
  }

  @Override
  public boolean groupExists(String name) {
    // A null lookup result means no group with that name exists.
    return groupPickerSearchService.getGroupByName(name) != null;
  }

  @Override
  public void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username) {
    // The BeforeUserAuthenticate event class may not be present, so it is looked up and
    // fired via reflection only if it exists.

    Class<?> eventToFire = null;
    // Passing false loads the class without running its static initialisers. A missing class ends
    // the method with only a debug log.
    try {
      eventToFire =
          Class.forName(
              "com.atlassian.jira.event.user.BeforeUserAuthenticate",
              false,
              this.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      logger.debug("Looks like the BeforeUserAuthenticate event is not present, thus not firing, bc ", e);
      return;
    }
    Constructor<?> cons = null;
    try {
      // Requires a public constructor that takes just the username String; without one, nothing is
      // fired.
      cons = eventToFire.getConstructor(String.class);
    } catch (NoSuchMethodException e) {
      logger.debug("Could not load constructor for BeforeUserAuthenticate event: ", e);
      return;
    }
    Object beforeUserAuthenticateEvent = null;

    try {
      // Construction failures, including an exception thrown inside the constructor, also return
      // without publishing.
      beforeUserAuthenticateEvent = cons.newInstance(username);
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
      logger.debug("Cannot call constructor on BeforeUserAuthenticateEvent because ", e);
      return;
    }
    // Reached only when the class, its constructor and the instance were all obtained.
    eventPublisher.publish(beforeUserAuthenticateEvent);
    logger.debug("We have sent {}", beforeUserAuthenticateEvent.getClass().getName());
  }
}
