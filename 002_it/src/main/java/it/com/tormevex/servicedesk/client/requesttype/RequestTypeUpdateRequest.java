/*
 * Request body for updating a request type, with a name, icon, description, order and list of
 * groups, each annotated for JSON. It is built through the nested Builder: withGroup appends to a
 * list, and build hands that list to the protected constructor. There are no setters, so the
 * fields stay as built unless the list itself is changed.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import it.com.tormevex.servicedesk.client.group.GroupResponse;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class RequestTypeUpdateRequest {
    @JsonProperty
    private String name;
    @JsonProperty
    private long icon;
    @JsonProperty
    private String description;
    @JsonProperty
    private int order;
    @JsonProperty
    private List<GroupResponse> groups;

    protected RequestTypeUpdateRequest(String name, long icon, String description, int order, List<GroupResponse> groups) {
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.order = order;
        this.groups = groups;
    }

    public int getOrder() {
        return order;
    }

    public String getDescription() {
        return description;
    }

    public long getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public List<GroupResponse> getGroups() {
        return groups;
    }

    public static class Builder {
        private String name;
        private long icon;
        private String description;
        private int order;
        /**
         * Starts as an empty list, so a request built without withGroup sends an empty group list,
         * not null.
         */
        private List<GroupResponse> groups = new ArrayList<>();

        public Builder() {

        }


        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder icon(long icon) {
            this.icon = icon;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public Builder withGroup(GroupResponse group) {
            this.groups.add(group);
            return this;
        }


        /**
         * The builder's list is passed on without a copy, so a withGroup call after build also
         * adds to the groups of any request already built.
         */
        public RequestTypeUpdateRequest build() {
            return new RequestTypeUpdateRequest(name, icon, description, order, groups);
        }
    }

}
