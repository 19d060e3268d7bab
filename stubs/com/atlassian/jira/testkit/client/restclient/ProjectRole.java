// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import java.util.List;

/** A project role with its members, as rest/api/2/project/{key}/role/{id} shows it. */
public class ProjectRole {
    public String self;
    public String name;
    public Long id;
    public String description;
    public List<Actor> actors;

    /** One member of the role: a user or a group. */
    public static class Actor {
        public Long id;
        public String displayName;
        public String type;
        public String name;

        public String getName() {
            return name;
        }
    }
}
