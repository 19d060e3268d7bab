/*
 * Wraps the service desk REST endpoints for request type groups and the request types in them.
 * Most methods build a path from a project id or portal key. They pass it, with any body and the
 * result type, to the inherited getJSON, postJSON, putJSON or deleteJSON and return the Either
 * they get back; the code here treats a Left as a failed call. A few helpers chain several calls:
 * they list the groups, then list each group's request types, then create, update or delete. They
 * return null at the first Left. asUser hands back this same instance, so calls can be chained.
 */
package it.com.tormevex.servicedesk.client.group;

import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.uri.UriComponent;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupRequest;
import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsRequest;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsResponse;
import it.com.tormevex.servicedesk.client.requesttype.CreateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeScalaResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeUpdateRequest;
import it.com.tormevex.servicedesk.client.requesttype.UpdateRequestTypeGroupRequest;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

public class GroupClient extends RestClient {
    /**
     * Each path built below is relative to what RestClient receives here: the base URL and this
     * REST prefix.
     */
    public GroupClient(String baseUrl) {
        super(baseUrl, "/rest/servicedesk/1/servicedesk");
    }

    /**
     * The anonymous GenericType subclass keeps the List element type, so the JSON array is read as
     * RequestTypeResponse items.
     */
    public Either<ClientResponse, List<RequestTypeResponse>> getRequestTypesForGroup(Long projectId, Integer id) {
        return getJSON(projectId + "/request-type-groups/" + id + "/request-types", new GenericType<List<RequestTypeResponse>>() {});
    }

    public Either<ClientResponse, CreateRequestTypeGroupResponse> createRequestTypeGroup(Long projectId, String projectKey, String name) {
        // projectId goes both into the path and into the body, along with projectKey and name.
        // Passing the Long to the body's long parameter unboxes it, so a null projectId throws
        // NullPointerException before any request is made.
        return postJSON(projectId + "/request-type-groups", new CreateRequestTypeGroupRequest(name, projectId, projectKey), CreateRequestTypeGroupResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> deleteRequestTypeForGroup(Long projectId, Integer groupId, int requestTypeId) {
        return deleteJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId, RequestTypeResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> updateRequestTypeForGroup(Long projectId, Integer groupId, int requestTypeId, RequestTypeUpdateRequest toUpdate) {
        return putJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId, toUpdate, RequestTypeResponse.class);
    }

    public Either<ClientResponse, RequestTypeResponse> createRequestTypeForGroup(Long projectId, Integer groupId, RequestTypeCreateRequest toCreate) {
        return postJSON(projectId + "/request-type-groups/" + groupId + "/request-types", toCreate, RequestTypeResponse.class);
    }

    /**
     * Creates one request type and attaches it to every group in the list. It returns the create
     * result when there is one group, or the update result when there are several.
     */
    public Either<ClientResponse, RequestTypeResponse> createRequestTypeForGroups(Long projectId, List<GroupResponse> groups, RequestTypeCreateRequest toCreate) {
        // groups must not be empty, because get(0) throws IndexOutOfBoundsException on an empty
        // list.
        Either<ClientResponse, RequestTypeResponse> createResponse = createRequestTypeForGroup(projectId, groups.get(0).getId(), toCreate);
        // If the create fails, no update is sent and the failed result is passed straight back.
        if (createResponse.isLeft()) {
            return createResponse;
        }
        // With one group the create is enough. With more, an update sets the full group set. For
        // example, with groups A, B and C it creates under A, then PUTs to A's path with groups A,
        // B and C.
        if (groups.size() > 1) {
            // The update repeats the name, description and icon of the create request beside the
            // groups, and group 0 is included again.
            RequestTypeUpdateRequest.Builder updateBuilder = new RequestTypeUpdateRequest.Builder()
                    .description(toCreate.getDescription())
                    .name(toCreate.getName())
                    .icon(toCreate.getIcon())
                    .withGroup(groups.get(0));
            for (int loop = 1; loop < groups.size(); loop++) {
                updateBuilder = updateBuilder.withGroup(groups.get(loop));
            }
            // The request type id comes from the create response.
            return updateRequestTypeForGroup(projectId, groups.get(0).getId(), createResponse.right().get().getId(), updateBuilder.build());
        }
        return createResponse;
    }

    public Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> bulkUpdateGroups(Long projectId, BulkUpdateRequestTypeGroupRequest request) {
        return putJSON(projectId + "/request-type-groups", request, BulkUpdateRequestTypeGroupResponse.class);
    }

    public Either<ClientResponse, UndoOperationsResponse> undoOperationsOnGroups(long projectId, UndoOperationsRequest request) {
        return postJSON(projectId + "/request-type-groups/undo", request, UndoOperationsResponse.class);
    }

    /**
     * Sends position "First" with a null after value to the move endpoint of that request type in
     * that group.
     */
    public Either<ClientResponse, RequestTypeResponse> moveRequestTypeToFirst(long projectId, long groupId, int requestTypeId) {
        ReorderRequest reorderRequest = new ReorderRequest("First", null);
        return postJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId + "/move", reorderRequest, RequestTypeResponse.class);
    }

    public Either<ClientResponse, List<RequestTypeGroupResponse>> getGroupsForPortal(
            String portalKey
    ) {
        return getJSON(portalKey + "/groups", new GenericType<List<RequestTypeGroupResponse>>() {});
    }

    public Either<ClientResponse, List<RequestTypeGroupResponse>> getGroupsFiltered(String portalKey, String query) {
        // The query is encoded as a query parameter, so characters such as & are escaped and the
        // value stays one parameter.
        return getJSON(portalKey + "/groups/filtered?query=" + UriComponent.encode(query, UriComponent.Type.QUERY_PARAM), new GenericType<List<RequestTypeGroupResponse>>() {});
    }

    public Either<ClientResponse, List<RequestTypeScalaResponse>> getRequestTypesInGroup(String portalKey, int groupId) {
        return getJSON(portalKey + "/groups/" + groupId + "/request-types", new GenericType<List<RequestTypeScalaResponse>>() {});
    }

    public Either<ClientResponse, RequestTypeResponse> moveRequestTypeToBeAfterId(long projectId, long groupId, int requestTypeId, int afterId) {
        // Here position is null and after holds a string whose last segment is afterId; for
        // example, afterId 7 gives a string ending in /7. This sends the same move endpoint a
        // target to place the request type after.
        ReorderRequest reorderRequest = new ReorderRequest(null, "http://blah/" + afterId);
        return postJSON(projectId + "/request-type-groups/" + groupId + "/request-types/" + requestTypeId + "/move", reorderRequest, RequestTypeResponse.class);
    }

    public Either<ClientResponse, List<GroupResponse>> getAllRequestTypeGroups(String portalKey) {
        return getJSON(portalKey + "/groups/", new GenericType<List<GroupResponse>>() {});
    }

    /**
     * Overridden only to narrow the return type, so chained calls stay on GroupClient.
     */
    @Override
    public GroupClient asUser(UserWithRoles user) {
        super.asUser(user);
        return this;
    }

    public Either<ClientResponse, GroupResponse> getGroupById(long projectId, int groupId) {
        return getJSON(projectId + "/request-type-groups/" + groupId, GroupResponse.class);
    }

    public Either<ClientResponse, GroupResponse> updateGroupName(long projectId, int groupId, UpdateRequestTypeGroupRequest request) {
        return putJSON(projectId + "/request-type-groups/" + groupId, request, GroupResponse.class);
    }

    public Either<ClientResponse, List<RequestTypeResponse>> getRequestTypesNotInGroup(Long projectId, int id) {
        return getJSON(projectId + "/request-type-groups/" + id + "/other-request-types", new GenericType<List<RequestTypeResponse>>() {});
    }

    public Either<ClientResponse, RequestTypeGroupDeleteConfirmationResponse> getGroupDeleteConfirmation(Long projectId, int groupId) {
        return getJSON(projectId + "/request-type-groups/" + groupId + "/delete-confirm", RequestTypeGroupDeleteConfirmationResponse.class);
    }

    /**
     * Finds the portal's group with exactly this name, or creates it in the project when none
     * matches. Returns null if the listing or the create fails.
     */
    public GroupResponse createOrGetGroupIDForName(Long projectId, String projectKey, String portalKey, String groupName) {
        GroupResponse result = null;

        Either<ClientResponse, List<GroupResponse>> getGroupsResponse = getAllRequestTypeGroups(portalKey);
        if (getGroupsResponse.isLeft()) {
            return null;
        }

        // There is no break, so when several groups share the name, the last one in the list is
        // returned.
        for (GroupResponse group : getGroupsResponse.right().get()) {
            if (group.getName().equals(groupName))
                result = group;
        }

        if (result == null) {
            Either<ClientResponse, CreateRequestTypeGroupResponse> createResponse = createRequestTypeGroup(projectId, projectKey, groupName);
            if (createResponse.isLeft()) {
                return null;
            }

            // A newly created group is copied into a fresh GroupResponse with only its id and name
            // set.
            result = new GroupResponse();

            result.setId(createResponse.right().get().getId());
            result.setName(createResponse.right().get().getName());
        }

        return result;
    }

    /**
     * Looks through the portal's groups in list order and deletes the request type through the
     * first group whose listing contains its id. Returns the delete response. Returns null if it
     * is not found or any call fails.
     */
    public RequestTypeResponse deleteRequestTypeById(Long projectId, String portalKey, Integer requestTypeId) {
        RequestTypeResponse result = null;

        Either<ClientResponse, List<GroupResponse>> groupResponse = getAllRequestTypeGroups(portalKey);
        if (groupResponse.isLeft()) {
            return null;
        }

        for (GroupResponse group : groupResponse.right().get()) {
            // Once a match has been deleted, result is non-null, so the remaining groups cause no
            // further calls.
            if (result == null) {
                Either<ClientResponse, List<RequestTypeResponse>> requestTypesResponse = getRequestTypesForGroup(projectId, group.getId());
                if (requestTypesResponse.isLeft()) {
                    return null;
                }

                for (RequestTypeResponse requestType : requestTypesResponse.right().get()) {
                    if (result == null) {
                        // The ids are compared as ints; requestTypeId is unboxed, so a null value
                        // throws NullPointerException.
                        if (requestType.getId() == requestTypeId.intValue()) {
                            Either<ClientResponse, RequestTypeResponse> deleteResponse = deleteRequestTypeForGroup(projectId, group.getId(), requestType.getId());
                            if (deleteResponse.isLeft()) {
                                return null;
                            }

                            result = deleteResponse.right().get();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Deletes every request type listed under each of the portal's groups, calling through each
     * group in turn. Returns the last delete response.
     */
    public RequestTypeResponse deleteAllRequestTypes(Long projectId, String portalKey) {
        RequestTypeResponse result = null;

        Either<ClientResponse, List<GroupResponse>> groupResponse = getAllRequestTypeGroups(portalKey);
        if (groupResponse.isLeft()) {
            return null;
        }

        for (GroupResponse group : groupResponse.right().get()) {
            Either<ClientResponse, List<RequestTypeResponse>> requestTypesResponse = getRequestTypesForGroup(projectId, group.getId());
            // A failed listing returns null at once; deletions already made in earlier groups stay
            // done.
            if (requestTypesResponse.isLeft()) {
                return null;
            }

            for (RequestTypeResponse requestType : requestTypesResponse.right().get()) {
                Either<ClientResponse, RequestTypeResponse> deleteResponse = deleteRequestTypeForGroup(projectId, group.getId(), requestType.getId());
                // Stops at the first failed delete and returns null, even though earlier deletions
                // have gone through.
                if (deleteResponse.isLeft()) {
                    return null;
                }

                // result ends as the last type deleted; it stays null when no group lists any
                // request type.
                result = deleteResponse.right().get();
            }
        }

        return result;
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
         * The fluent setters return this, so fields can be changed after construction in one
         * chain.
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

    class CreateRequestTypeGroupRequest {
        @JsonProperty
        private String name;
        @JsonProperty
        final private long projectId;
        @JsonProperty
        final private String projectKey;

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
