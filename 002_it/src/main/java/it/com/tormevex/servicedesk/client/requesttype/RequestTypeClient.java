/*
 * Creates request types and lists their groups through the servicedesk REST resource, building
 * each path from a portal key. createRequestType wraps its arguments in the inner
 * RequestTypeSaveRequest, POSTs it, and reads back a RequestTypeResponseForScala.
 * getGroupsForRequestType GETs a JSON list of groups. asUser passes the user to the superclass and
 * returns this client so calls can be chained.
 */
package it.com.tormevex.servicedesk.client.requesttype;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import it.com.tormevex.servicedesk.client.group.GroupResponse;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

public class RequestTypeClient extends RestClient {

    public RequestTypeClient(final String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, RequestTypeResponseForScala> createRequestType(final String portalKey, final String name, final int requestTypeIcon,
                                                        final long issueType, final String description, final List<String> groups) {
        // The save request always carries id -1. The other arguments pass through unchanged, and
        // issueType is written under the property issuetype.
        RequestTypeSaveRequest requestTypeSaveRequest = new RequestTypeSaveRequest(
                -1,
                name,
                requestTypeIcon,
                issueType,
                description,
                groups
        );



        // No slash is added before portalKey, so portal key ABC gives the relative path
        // ABC/request-types. Joining it to the base path is left to the superclass.
        return  postJSON(portalKey + "/request-types", requestTypeSaveRequest, RequestTypeResponseForScala.class);
    }

    public Either<ClientResponse, List<GroupResponse>> getGroupsForRequestType(String portalKey, int requestTypeID) {
        // An anonymous GenericType subclass keeps the List<GroupResponse> element type at runtime,
        // which List.class alone could not carry.
        return getJSON(portalKey + "/request-types/" + requestTypeID+ "/groups",
                new GenericType<List<GroupResponse>>() {
                });
    }

    /**
     * Returns this client typed as RequestTypeClient, so asUser(u).createRequestType(...) chains
     * without a cast.
     */
    public RequestTypeClient asUser(final UserWithRoles user) {
        super.asUser(user);
        return this;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing RequestTypeClient. Every
     * field is marked for JSON output.
     */
    @JsonAutoDetect
    public class RequestTypeSaveRequest {
        @JsonProperty
        private int id;
        @JsonProperty
        private String name;
        @JsonProperty
        private int requestTypeIcon;
        @JsonProperty
        private long issuetype;
        @JsonProperty
        private String description;
        @JsonProperty
        private List<String> groups;

        public RequestTypeSaveRequest(int id, String name, int requestTypeIcon, long issuetype, String description, List<String> groups) {
            this.id = id;
            this.name = name;
            this.requestTypeIcon = requestTypeIcon;
            this.issuetype = issuetype;
            this.description = description;
            this.groups = groups;
        }
    }

}
