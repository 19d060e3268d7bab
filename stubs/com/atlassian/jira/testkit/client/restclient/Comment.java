// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client.restclient;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An issue comment as rest/api/2/issue/{key}/comment reads and writes it. */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Comment {
    public String id;
    public String self;
    public String body;
    public User author;
    public String created;
    public Visibility visibility;
    public List<CommentProperty> properties;

    /** Sets the properties from maps holding "key" and "value". */
    public void setProperties(List<? extends Map<String, ?>> properties) {
        this.properties = new ArrayList<>();
        for (Map<String, ?> property : properties) {
            this.properties.add(new CommentProperty((String) property.get("key"), property.get("value")));
        }
    }

    /** An entity property carried with the comment. */
    public static class CommentProperty {
        public String key;
        public Object value;

        public CommentProperty() {
        }

        public CommentProperty(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}
