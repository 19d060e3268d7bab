/*
 * Holds the values sent to change a request type, written to JSON under their field names.
 * Instances come from Builder, which starts with an empty group list and appends one group per
 * withGroup call.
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

    /**
     * The groups list is kept by reference, not copied.
     */
    protected RequestTypeUpdateRequest(final String name, long icon, final String description, final int order, final List<GroupResponse> groups) {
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
        /**
         * These are primitives, so when they are never set they hold 0 and are still written out
         * as 0.
         */
        private long icon;
        private String description;
        private int order;
        /**
         * build() passes this same list to the request, so a withGroup call after build() also
         * changes the groups of requests already built.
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
            groups.add(group);
            return this;
        }

        public RequestTypeUpdateRequest build() {
            return new RequestTypeUpdateRequest(this.name, this.icon, this.description, this.order, this.groups);
        }
    }
}
