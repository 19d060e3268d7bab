/*
 * REST client for the request type groups of a service desk, built on the servicedesk resource
 * path. Most calls build a relative path from the project id, then request-type-groups, an
 * optional group id and a request-types segment. Through the inherited GET, POST, PUT and DELETE
 * helpers, these calls read, create, update, delete, move or undo. Each call returns an Either of
 * the raw ClientResponse or the decoded body. asUser returns the same client so calls can be
 * chained. The nested classes are the JSON bodies for group creation and for reordering.
 */
package it.com.tormevex.servicedesk.client.group;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupRequest;
import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsRequest;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsResponse;
import it.com.tormevex.servicedesk.client.requesttype.CreateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeUpdateRequest;
import it.com.tormevex.servicedesk.client.requesttype.UpdateRequestTypeGroupRequest;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

public class GroupClient extends RestClient {

    public GroupClient(String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    public Either<ClientResponse, List<RequestTypeResponse>> getRequestTypesForGroup(Long projectId, Integer groupId) {
        // The anonymous GenericType subclass keeps the List element type at runtime, so the reply
        // decodes into RequestTypeResponse objects rather than untyped maps.
        return getJSON(projectId + "/request-type-groups/" + groupId + "/request-types", new GenericType<List<RequestTypeResponse>>() { });
    }

    public Either<ClientResponse, CreateRequestTypeGroupResponse> createRequestTypeGroup(Long projectId, String projectKey, String groupName) {
        // The project id appears both in the path and in the body, alongside the key and the group
        // name.
        return postJSON(projectId + "/request-type-groups", new CreateRequestTypeGroupRequest(groupName, projectId, projectKey), CreateRequestTypeGroupResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> deleteRequestTypeForGroup(Long projectId, Integer groupId, int requestTypeId) {
        return deleteJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId, RequestTypeResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> updateRequestTypeForGroup(Long projectId, Integer groupId, int requestTypeId, RequestTypeUpdateRequest requestTypeUpdateRequest) {
        return putJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId, requestTypeUpdateRequest, RequestTypeResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> createRequestTypeForGroup(Long projectId, Integer groupId, RequestTypeCreateRequest requestTypeCreateRequest) {
        return postJSON(projectId + "/request-type-groups/" + groupId + "/request-types", requestTypeCreateRequest, RequestTypeResponse.class);
    }

    public Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> bulkUpdateGroups(Long projectId, BulkUpdateRequestTypeGroupRequest request) {
        return putJSON(projectId + "/request-type-groups", request, BulkUpdateRequestTypeGroupResponse.class);
    }

    public Either<ClientResponse, UndoOperationsResponse> undoOperationsOnGroups(long projectId, UndoOperationsRequest request) {
        return postJSON(projectId + "/request-type-groups/undo", request, UndoOperationsResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> moveRequestTypeToFirst(long projectId, long groupId, int requestTypeId) {
        // Both move methods POST to the same /move path and differ only in which ReorderRequest
        // field they set. Here position is "First" and after is null.
        ReorderRequest request = new ReorderRequest("First", null);
        return postJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId + "/move", request, RequestTypeResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> moveRequestTypeToBeAfterId(long projectId, long groupId, int requestTypeId, int afterId) {
        // Here position is null and after is a URL-form string whose last segment is the target
        // id, so afterId 7 yields a string ending in /7.
        ReorderRequest request = new ReorderRequest(null, "http://blah/" + afterId);
        return postJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId + "/move", request, RequestTypeResponse.class);
    }

    public Either<ClientResponse, List<GroupResponse>> getAllRequestTypeGroups(String portalKey) {
        // This call is keyed by portal key rather than project id, and its path keeps a trailing
        // slash.
        return getJSON(portalKey + "/groups/", new GenericType<List<GroupResponse>>() {});
    }


    /**
     * Returns this rather than the superclass result, so the client keeps its GroupClient type in
     * a chain. Whatever super.asUser sets stays on this instance for later calls.
     */
    public GroupClient asUser(UserWithRoles user) {
        super.asUser(user);
        return this;
    }

    public Either<ClientResponse, GroupResponse> getGroupById(long projectId, int groupId) {
        return getJSON(projectId + "/request-type-groups/" + groupId, GroupResponse.class);
    }

    public Either<ClientResponse, GroupResponse> updateGroupName(long projectId, int groupId, UpdateRequestTypeGroupRequest updateRequestTypeGroupRequest) {
        return putJSON(projectId + "/request-type-groups/" + groupId, updateRequestTypeGroupRequest, GroupResponse.class);
    }

    public Either<ClientResponse, List<RequestTypeResponse>> getRequestTypesNotInGroup(Long projectId, int groupId) {
        return getJSON(projectId + "/request-type-groups/" + groupId + "/other-request-types", new GenericType<List<RequestTypeResponse>>() { });
    }

    public Either<ClientResponse, RequestTypeGroupDeleteConfirmationResponse> getGroupDeleteConfirmation(Long projectId, int groupId) {
        return getJSON(projectId + "/request-type-groups/" + groupId + "/delete-confirm", RequestTypeGroupDeleteConfirmationResponse.class);
    }

    @JsonAutoDetect
    public class ReorderRequest {
        private String position = null;
        private String after = null;

        public ReorderRequest(String position, String after) {
            this.position = position;
            this.after = after;
        }

        /**
         * Fluent setter that returns this, so position and after can be set in one chained
         * expression.
         */
        @JsonProperty
        public ReorderRequest position(String position) {
            this.position = position;
            return this;
        }

        @JsonProperty
        public ReorderRequest after(String after) {
            this.after = after;
            return this;
        }

        public String getAfter() {
            return after;
        }

        public String getPosition() {
            return position;
        }
    }

    /**
     * Group creation body whose name, projectId and projectKey are serialized from the annotated
     * fields; projectId and projectKey are final, so they are fixed once the object is built.
     */
    class CreateRequestTypeGroupRequest {

        @JsonProperty
        private String name;

        @JsonProperty
        private final long projectId;

        @JsonProperty
        private final String projectKey;


        CreateRequestTypeGroupRequest(String name, long projectId, String projectKey) {
            this.name = name;
            this.projectId = projectId;
            this.projectKey = projectKey;
        }

        public String getName() {
            return name;
        }

        public long getProjectId() {
            return projectId;
        }

        public String getProjectKey() {
            return projectKey;
        }
    }
}
