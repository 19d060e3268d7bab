// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.model.people;

/** A user group of the wiki, known by its name. */
public class Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
