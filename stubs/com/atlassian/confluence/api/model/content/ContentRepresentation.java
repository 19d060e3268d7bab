// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.model.content;

/** How a body value is written; its name is the wiki's representation key. */
public enum ContentRepresentation {
    PLAIN;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
