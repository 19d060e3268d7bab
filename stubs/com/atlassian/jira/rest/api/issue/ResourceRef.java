// Stand-in for the outside REST API beans library: only the members this suite calls, serialised by Jackson 1.
package com.atlassian.jira.rest.api.issue;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/** A reference to an entity by id, key or name, e.g. {"name": "Blocks"}. */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ResourceRef {
    @JsonProperty private String id;
    @JsonProperty private String key;
    @JsonProperty private String name;

    public static ResourceRef withId(String id) {
        ResourceRef ref = new ResourceRef();
        ref.id = id;
        return ref;
    }

    public static ResourceRef withKey(String key) {
        ResourceRef ref = new ResourceRef();
        ref.key = key;
        return ref;
    }

    public static ResourceRef withName(String name) {
        ResourceRef ref = new ResourceRef();
        ref.name = name;
        return ref;
    }

    public String id() {
        return id;
    }

    public String key() {
        return key;
    }

    public String name() {
        return name;
    }

    public ResourceRef name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return "ResourceRef{id=" + id + ", key=" + key + ", name=" + name + "}";
    }
}
