// Stand-in for the outside library com.atlassian.confluence.it: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.it;

/** A wiki space, known by key and name. */
public class Space {
    private final String key;
    private final String name;

    public Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
