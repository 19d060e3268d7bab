// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

/** A content item of the wiki (a page) with its space, title and one body. */
public class Content {
    private final ContentId id;
    private final Space space;
    private final String title;
    private final ContentType type;
    private final String body;
    private final ContentRepresentation bodyRepresentation;

    private Content(Builder builder) {
        id = builder.id;
        space = builder.space;
        title = builder.title;
        type = builder.type;
        body = builder.body;
        bodyRepresentation = builder.bodyRepresentation;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ContentId getId() {
        return id;
    }

    public Space getSpace() {
        return space;
    }

    public String getTitle() {
        return title;
    }

    public ContentType getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public ContentRepresentation getBodyRepresentation() {
        return bodyRepresentation;
    }

    public static class Builder {
        private ContentId id;
        private Space space;
        private String title;
        private ContentType type;
        private String body;
        private ContentRepresentation bodyRepresentation;

        public Builder id(ContentId id) {
            this.id = id;
            return this;
        }

        public Builder space(Space space) {
            this.space = space;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder type(ContentType type) {
            this.type = type;
            return this;
        }

        /**
         * Only one body is kept in this stub: a second call replaces the first, and getBody
         * returns that string. The Confluence API instead keeps one body for each representation,
         * and its getBody returns a map of them.
         */
        public Builder body(String value, ContentRepresentation representation) {
            this.body = value;
            this.bodyRepresentation = representation;
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
