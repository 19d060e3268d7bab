// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.model.content.id;

/** The numeric id the wiki gives a content item. */
public final class ContentId {
    private final long id;

    public ContentId(long id) {
        this.id = id;
    }

    public long asLong() {
        return id;
    }

    public String serialise() {
        return String.valueOf(id);
    }
}
