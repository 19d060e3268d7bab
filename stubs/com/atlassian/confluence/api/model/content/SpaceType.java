// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.model.content;

/** The kind of a space; its name is the wiki's type key. */
public enum SpaceType {
    GLOBAL;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
