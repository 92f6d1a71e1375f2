// Host stand-in: published when a user has logged in.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

public class UserAuthenticatedEvent {
    private final ApplicationService applicationService;
    private final Directory directory;
    private final Application application;
    private final User user;

    public UserAuthenticatedEvent(ApplicationService applicationService, Directory directory, Application application, User user) {
        this.applicationService = applicationService;
        this.directory = directory;
        this.application = application;
        this.user = user;
    }

    public ApplicationService getApplicationService() {
        return applicationService;
    }

    public Directory getDirectory() {
        return directory;
    }

    public Application getApplication() {
        return application;
    }

    public User getUser() {
        return user;
    }
}
