// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.model.content;

/** A wiki space: key, name, type and a plain description. */
public class Space {
    private final String key;
    private final String name;
    private final SpaceType type;
    private final String description;
    private final ContentRepresentation descriptionRepresentation;

    private Space(Builder builder) {
        key = builder.key;
        name = builder.name;
        type = builder.type;
        description = builder.description;
        descriptionRepresentation = builder.descriptionRepresentation;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public SpaceType getType() {
        return type;
    }

    /**
     * Returns the plain string given to the builder. The library's Space instead returns a map
     * from each representation to its formatted body.
     */
    public String getDescription() {
        return description;
    }

    public ContentRepresentation getDescriptionRepresentation() {
        return descriptionRepresentation;
    }

    public static class Builder {
        private String key;
        private String name;
        private SpaceType type;
        private String description;
        private ContentRepresentation descriptionRepresentation;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(SpaceType type) {
            this.type = type;
            return this;
        }

        public Builder description(ContentRepresentation representation, String value) {
            this.descriptionRepresentation = representation;
            this.description = value;
            return this;
        }

        public Space build() {
            return new Space(this);
        }
    }
}
