// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.api.model.person;

import com.atlassian.confluence.api.model.people.Group;

/** The wiki's standard groups. */
public final class GroupHelper {
    public static final Group USERS = new Group("confluence-users");

    private GroupHelper() {
    }
}
