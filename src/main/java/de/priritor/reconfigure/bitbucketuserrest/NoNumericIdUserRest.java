package de.priritor.reconfigure.bitbucketuserrest;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

/**
 * For the hosts whose users have no numeric id: no user is found.
 */
@JiraComponent
@ConfluenceComponent
@BambooComponent
@FecruComponent
public class NoNumericIdUserRest implements UserRest {

    @Override
    public BitbucketRestResult getUserById(final int id, final boolean includeInactive) {
        // Always null, so on these hosts every id lookup answers with the "Unknown User"
        // placeholder.
        return null;
    }
}
