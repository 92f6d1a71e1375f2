// Host stand-in: the issue tracker's group lookup.
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;

public interface GroupPickerSearchService {
    /** The group of this name, or null. */
    Group getGroupByName(String groupName);
}
