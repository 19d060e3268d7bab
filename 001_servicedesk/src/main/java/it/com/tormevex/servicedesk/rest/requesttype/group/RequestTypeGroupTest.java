/*
 * Integration tests for the service desk REST endpoints that manage request types and request type
 * groups, all sent through one shared GroupClient. setUp builds a project with an admin, a
 * customer and an agent user, resolves a group named group1, and picks the project's first system
 * avatar and first issue type. It then creates one request type in that group. The tests read,
 * create, update and delete request types, and create, rename, reorder, delete and undo-delete
 * groups. Each result comes back as an Either: the parsed body on the Right, or the raw
 * ClientResponse on the Left, whose HTTP status some tests check.
 */
package it.com.tormevex.servicedesk.rest.requesttype.group;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.group.RequestTypeGroupDeleteConfirmationResponse;
import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupRequest;
import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsRequest;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsResponse;
import it.com.tormevex.servicedesk.client.requesttype.CreateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeUpdateRequest;
import it.com.tormevex.servicedesk.client.requesttype.UpdateRequestTypeGroupRequest;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Tests add groups and request types to the shared project and never remove them, so the counts,
 * lists and orderings seen by a later test depend on which tests ran before it.
 */
@Category(CanAffectOtherTests.class)
public class RequestTypeGroupTest extends BaseServiceDeskIntegrationTest {

    /**
     * Name of the request type created in setUp; the two get tests find that request type by
     * filtering on this name.
     */
    private static final String NAME = "name";
    /**
     * Name of the group resolved in setUp; many tests resolve it again by name through
     * getGroupByName to get its id.
     */
    private static final String GROUP_1 = "group1";

    /**
     * HTTP statuses compared against getStatus() of the ClientResponse carried on the Left side of
     * a failed call.
     */
    private static final int FORBIDDEN = 403;
    private static final int BAD_REQUEST = 400;
    private static final int NOT_FOUND = 404;

    /**
     * An id that is expected to match no request type, so update must return a Left and delete
     * must return a Left with status 404.
     */
    private static final int INVALID_REQUEST_TYPE_ID = 23452346;

    /**
     * setUp creates these three users on the server through the test setup backdoor, and tearDown
     * deletes them by username.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    /**
     * Shared by every test. Its acting user is mutable state changed by asUser and asAnonymous, so
     * each test sets the user it needs right before a call instead of relying on the user left by
     * another test.
     */
    private static GroupClient groupClient;
    /**
     * Project built in setUp from a key made by getRandomString(10); most tests run all their
     * calls against it.
     */
    private static ProjectResponse project;
    /**
     * First set to the request type created in setUp; the wrong-project test later reassigns it to
     * the one it creates in the second project.
     */
    private static RequestTypeResponse requestType;
    /**
     * Only its id is set: the id of the project's first issue type, held as a string and turned
     * into a long with Long.parseLong when building create requests.
     */
    private static IssueTypeJsonBean defaultIssueType;
    /**
     * Id of the first system avatar, used as the icon of the request types built in setUp and in
     * the wrong-project test.
     */
    private static int defaultIconId;
    /**
     * newUniqueRequestType takes its icon id from here, and createRequestType__as_admin_succeeds
     * compares the returned icon against it.
     */
    private static AvatarBean avatarBean;


    @ClassRule
    public static ServiceDeskDataRestoreRule serviceDeskDataRestoreRule =
            new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Steps run in dependency order. Users and project come first, then the admin client and the
     * group. The icon and issue type are next, and the request type comes last because it needs
     * the group id, the icon id and the issue type id.
     */
    @BeforeClass
    public static void setUp() {
        // The same key is used to build the setup data and to look the project up in the setup
        // response.
        final String projectKey1 = IntegrationTestSetupGenerator.getRandomString(10);

        final List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);

        // baseTestSetup describes the project together with the three users, and setupTestData
        // sends that description to the server.
        final IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey1, users).buildData();
        final IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        project = setupData.project(projectKey1);

        groupClient = new GroupClient(getBaseUrl());
        // asUser changes the shared client in place, so the returned value isn't needed here.
        groupClient.asUser(ADMIN_USER);

        // The same call that getGroupByName uses later, so the tests get back the group with this
        // name from the project.
        final GroupResponse groupResponse = groupClient.createOrGetGroupIDForName(
                project.getProjectId(),
                project.getProjectKey(),
                project.getPortalKey(),
                GROUP_1
        );

        // Fails setUp with a named message before the group id is read from a null response.
        assertNotNull("Failed to get group " + GROUP_1, groupResponse);

        // A separate REST client, acting as admin, used only to list avatars.
        final RequestTypeIconsClient requestTypeIconsClient =
                new RequestTypeIconsClient(new RestClient(getBaseUrl(), "").asAdmin());

        // right().get() fails setUp if the avatar call returned a Left, and get(0) needs at least
        // one system avatar; setUp throws if the list is empty.
        avatarBean = requestTypeIconsClient.getAllAvatars(
                project.getProjectId()).right().get().getSystem().get(0);

        defaultIconId = avatarBean.getId();

        // A bean built locally that carries only the id; no other field is set.
        defaultIssueType = new IssueTypeJsonBean();
        // Requires the project to have at least one issue type; get(0) throws on an empty list.
        defaultIssueType.setId(project.getIssueTypeResponses().get(0).getId());

        // Order 0 and the default icon and issue type; description is a fixed string and the name
        // is NAME so the get tests can find this entry.
        final RequestTypeCreateRequest requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(NAME)
                .description("description")
                .order(0)
                .icon(defaultIconId)
                .issueTypeId(Long.parseLong(defaultIssueType.getId()))
                .build();
        // Left carries the raw ClientResponse of a failed call and Right the parsed request type;
        // every group call in this class follows that shape.
        Either<ClientResponse, RequestTypeResponse> response =
                groupClient.createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), requestTypeCreateRequest);

        // Checked before right().get() so a failed create reports this message rather than an
        // exception from reading the Right side.
        assertTrue("Failed to create request type", response.isRight());
        requestType = response.right().get();

        // Runs as admin, as the last step of setUp after the request type exists.
        backdoor.systemIconsReloadBackdoorClient().asUser(ADMIN_USER);
        backdoor.systemIconsReloadBackdoorClient().reload();
    }

    /**
     * Only the three users are deleted here; the projects, groups and request types made by the
     * tests stay on the server.
     */
    @AfterClass
    public static void tearDown() {
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(AGENT_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER.getUsername());
    }

    /**
     * get(0) on the filtered list throws if no request type named NAME is in GROUP_1. In that case
     * the test ends with an exception rather than an assertion failure, so the filter itself is
     * the main check.
     */
    @Test
    public void getRequestTypes__as_admin_contains_all() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        final Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());

        // Several entries may share the name; the first match is taken.
        final RequestTypeResponse response = requestTypesForGroup.right().get().stream().filter(x -> NAME.equals(x.getName()))
                .collect(Collectors.toList()).get(0);

        assertEquals(response.getName(), NAME);
    }

    /**
     * Same check as the admin variant, with the list read as the agent user.
     */
    @Test
    public void getRequestTypes__as_agent_contains_all() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        final Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(AGENT_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());

        final RequestTypeResponse response = requestTypesForGroup.right().get().stream().filter(x -> NAME.equals(x.getName()))
                .collect(Collectors.toList()).get(0);

        assertEquals(response.getName(), NAME);
    }

    /**
     * Compares the group's request type lists from before and after the create, and checks that
     * the created request type echoes the submitted name, description, icon and project.
     */
    @Test
    public void createRequestType__as_admin_succeeds() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        // Random name of 5 characters and description of 10, so the create does not clash with an
        // existing name in the group.
        final String name = IntegrationTestSetupGenerator.getRandomString(5);
        final String description = IntegrationTestSetupGenerator.getRandomString(10);
        final RequestTypeCreateRequest toCreate = newUniqueRequestType(name, description);

        // Snapshot taken before the create so the count difference below can be computed.
        final Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroupBefore =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());

        final Either<ClientResponse, RequestTypeResponse> created = groupClient.asUser(ADMIN_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), toCreate);

        assertTrue("Failed to create a request type", created.isRight());

        final RequestTypeResponse response = created.right().get();
        assertEquals(name, response.getName());
        assertEquals(description, response.getDescription());
        // newUniqueRequestType uses avatarBean's id as the icon, so the returned icon must equal
        // it.
        assertEquals(avatarBean.getId(), response.getIcon());
        // The project id is unboxed with longValue() so it matches the primitive long returned by
        // getProjectId in assertEquals.
        assertEquals(project.getProjectId().longValue(), response.getProjectId());

        final Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());

        final List<Integer> ids = requestTypesForGroup.right().get().stream().map(RequestTypeResponse::getId)
                .collect(Collectors.toList());

        final List<Integer> idsBefore = requestTypesForGroupBefore.right().get().stream().map(RequestTypeResponse::getId)
                .collect(Collectors.toList());

        // Exactly one entry must be added to the group; for example, 3 ids before and 4 after
        // gives 1. The int difference is widened to long to match the expected 1L.
        assertEquals("Wrong number of request types", 1L, ids.size() - idsBefore.size());
        assertTrue("The list of request types did not contain the created ID ", ids.contains(response.getId()));
    }

    /**
     * An empty name must be rejected; only the Left side is checked, not the status.
     */
    @Test
    public void createRequestType__with_empty_name_fails() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        final RequestTypeCreateRequest toCreate = newUniqueRequestType();
        // The name is cleared after building, so every other field stays valid and only the name
        // differs from a good request.
        toCreate.setName("");
        final Either<ClientResponse, RequestTypeResponse> created = groupClient.asUser(ADMIN_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), toCreate);
        assertTrue("Could create new request type with empty name", created.isLeft());
    }

    @Test
    public void createRequestType__as_anonymous_fails() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        final RequestTypeCreateRequest createRequest = newUniqueRequestType();
        final Either<ClientResponse, RequestTypeResponse> created;
        // The shared client is switched back to admin right after this call.
        groupClient.asAnonymous();
        created = groupClient.createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), createRequest);
        groupClient.asUser(ADMIN_USER);
        assertTrue("Anonymous is able to create a new request type", created.isLeft());
        // Anonymous callers get 403 from this endpoint.
        assertEquals(FORBIDDEN, created.left().get().getStatus());
    }

    /**
     * The assertions require the agent's create call to come back as a Left with status 403.
     */
    @Test
    public void createRequestType__as_agent_succeeds() {
        // Set to admin first because getGroupByName uses whatever user the shared client currently
        // holds.
        groupClient.asUser(ADMIN_USER);
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        final RequestTypeCreateRequest createRequest = newUniqueRequestType();
        final Either<ClientResponse, RequestTypeResponse> created;
        created = groupClient.asUser(AGENT_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), createRequest);

        assertTrue("Agent is able to create new request type", created.isLeft());
        assertEquals(FORBIDDEN, created.left().get().getStatus());
    }

    @Test
    public void updateRequestType_with_valid_values_updates_successfully() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);

        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        // The test creates its own request type in GROUP_1, so the one made in setUp keeps its name.
        final RequestTypeResponse original = groupClient.asUser(ADMIN_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), newUniqueRequestType()).right().get();

        // New name and description are random, so they differ from the values of the request type
        // just created.
        final String newName = IntegrationTestSetupGenerator.getRandomString(10);
        final String newDescription = IntegrationTestSetupGenerator.getRandomString(10);
        // The original icon is kept, so only the name and description change; order is 0.
        final RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(newName)
                .description(newDescription)
                .icon(original.getIcon())
                .order(0)
                .build();

        // Targets the id of the request type made in this test, inside GROUP_1.
        Either<ClientResponse, RequestTypeResponse> updated =
                groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);

        assertTrue(updated.isRight());
        assertEquals(updateRequest.getName(), updated.right().get().getName());
        assertEquals(updateRequest.getDescription(), updated.right().get().getDescription());
        assertEquals(updateRequest.getIcon(), updated.right().get().getIcon());
        assertEquals(project.getProjectId().longValue(), updated.right().get().getProjectId());
        // The update must keep the id and return the project the request type belongs to.
        assertEquals(original.getId(), updated.right().get().getId());

        // Rereads the group, then checks the stored name and description of the entry whose id
        // matches the updated request type.
        requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        requestTypesForGroup.right().get().stream()
                .filter(requestType -> requestType.getId() == original.getId())
                .forEach(requestType -> {
                    assertEquals("Updated name is incorrect", updateRequest.getName(), requestType.getName());
                    assertEquals("Updated description is incorrect", updateRequest.getDescription(), requestType.getDescription());
                });

        // The same update is sent again with identical values, and it must still succeed:
        // resending an unchanged name is accepted.
        updated = groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);
        assertTrue(updated.isRight());
    }

    /**
     * No icon is set on this update request; the test only requires a Left for an id that matches
     * no request type.
     */
    @Test
    public void updateRequestType__invalid_request_type_id_returns_not_found_error() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);

        final RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(IntegrationTestSetupGenerator.getRandomString(5))
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .order(0)
                .build();

        final Either<ClientResponse, RequestTypeResponse> updated = groupClient.asUser(ADMIN_USER)
                .updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), INVALID_REQUEST_TYPE_ID, updateRequest);
        assertTrue(updated.isLeft());
    }

    @Test
    public void updateRequestType__as_anonymous_returns_error() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        // Uses the first request type in GROUP_1; the list holds at least the one created in
        // setUp.
        final RequestTypeResponse original = requestTypesForGroup.right().get().get(0);

        final RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(IntegrationTestSetupGenerator.getRandomString(5))
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .order(0)
                .build();

        // The update below runs anonymously, and the client is switched back to admin afterwards.
        groupClient.asAnonymous();
        Either<ClientResponse, RequestTypeResponse> updated =
                groupClient.updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);
        // Switched back to admin before the assertion, so a failing assertion does not leave the
        // shared client anonymous for the tests that follow.
        groupClient.asUser(ADMIN_USER);
        assertTrue(updated.isLeft());
    }

    /**
     * The agent may read request types but must get a Left when updating one; the status is not
     * checked.
     */
    @Test
    public void updateRequestType__as_agent_returns_error() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        final RequestTypeResponse original = requestTypesForGroup.right().get().get(0);

        final RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(IntegrationTestSetupGenerator.getRandomString(5))
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .icon(original.getIcon())
                .order(0)
                .build();

        Either<ClientResponse, RequestTypeResponse> updated =
                groupClient.asUser(AGENT_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);
        assertTrue(updated.isLeft());
    }

    /**
     * An empty name on update must be rejected, while the other fields keep valid values.
     */
    @Test
    public void updateRequestType__invalid_name_returns_error() {
        groupClient.asUser(ADMIN_USER);
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        final Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        final RequestTypeResponse original = requestTypesForGroup.right().get().get(0);

        final RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name("")
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .icon(original.getIcon())
                .order(0)
                .build();

        final Either<ClientResponse, RequestTypeResponse> updated =
                groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);

        assertTrue(updated.isLeft());
    }

    /**
     * Creates a request type just for this test, so deleting it does not remove the one created in
     * setUp.
     */
    @Test
    public void delete__valid_request_type_returns_true() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);
        final RequestTypeCreateRequest toCreate = newUniqueRequestType();

        final Either<ClientResponse, RequestTypeResponse> created =
                groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), toCreate);
        assertTrue(created.isRight());
        final Either<ClientResponse, RequestTypeResponse> deleted =
                groupClient.asUser(ADMIN_USER).deleteRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), created.right().get().getId());
        assertTrue(deleted.isRight());
        // A successful delete returns the deleted request type, whose id must match the one
        // created.
        assertEquals(created.right().get().getId(), deleted.right().get().getId());

        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());

        // Scans the group's list again; the deleted id must not appear in it.
        boolean found = false;
        for (RequestTypeResponse requestType : requestTypesForGroup.right().get()) {
            if (requestType.getId() == created.right().get().getId()) {
                found = true;
            }
        }
        assertFalse("ID " + created.right().get().getId() + " was not deleted", found);
    }

    /**
     * Deleting an id that matches no request type must return a Left with status 404.
     */
    @Test
    public void delete__invalid_request_type_returns_error() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);

        final Either<ClientResponse, RequestTypeResponse> deleted =
                groupClient.asUser(ADMIN_USER).deleteRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), INVALID_REQUEST_TYPE_ID);
        assertTrue(deleted.isLeft());
        assertEquals(NOT_FOUND, deleted.left().get().getStatus());
    }

    /**
     * Group id 0 is not rejected: the call must return a Right holding an empty list.
     */
    @Test
    public void getRequestTypesInGroup__invalid_group_returns_empty_list() {
        final Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup =
                groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), 0);
        assertTrue("Error returned", requestTypesForGroup.isRight());
        assertEquals("No groups should have been returned", 0L, requestTypesForGroup.right().get().size());
    }

    /**
     * A newly created group must be given a positive id.
     */
    @Test
    public void createRequestTypeGroup_valid_name_succeeds() {
        final String groupName = IntegrationTestSetupGenerator.getRandomString(5);

        final Either<ClientResponse, CreateRequestTypeGroupResponse> group =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName);
        assertTrue(group.isRight());
        assertTrue(group.right().get().getId() > 0);
    }

    /**
     * The first create's result is ignored; it only has to make the name exist, so that the second
     * create with the same name gets a 400.
     */
    @Test
    public void createRequestTypeGroup_duplicate_name_returns_400() {
        final String groupName = IntegrationTestSetupGenerator.getRandomString(5);

        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName);

        final Either<ClientResponse, CreateRequestTypeGroupResponse> duplicate =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName);

        assertTrue(duplicate.isLeft());
        assertEquals(BAD_REQUEST, duplicate.left().get().getStatus());
    }

    @Test
    public void createRequestTypeGroup_empty_name_returns_http_400() {
        // An empty group name must be rejected with 400.
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), "");
        assertTrue(group.isLeft());
        assertEquals(BAD_REQUEST, group.left().get().getStatus());
    }

    /**
     * A name built with getRandomString(257) must be rejected with 400.
     */
    @Test
    public void createRequestTypeGroup_very_large_name_returns_http_400() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> duplicate =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(),
                        IntegrationTestSetupGenerator.getRandomString(257));

        assertTrue(duplicate.isLeft());
        assertEquals(BAD_REQUEST, duplicate.left().get().getStatus());
    }

    /**
     * Builds a second project with only the admin user and creates a group and request type there.
     * It then tries to create a request type in the first project using the second project's group
     * id, which must return a Left.
     */
    @Test
    public void createRequestTypeGroup_group_is_in_wrong_project_returns_error() {
        final String projectKey2 = IntegrationTestSetupGenerator.getRandomString(10);
        final List<UserWithRoles> users2 = Lists.newArrayList(ADMIN_USER);
        final IntegrationTestSetup testSetup2 =
                IntegrationTestSetupGenerator.baseTestSetup(projectKey2, users2).buildData();
        // setupTestDataWithoutCleaningUp is used here, unlike setUp, so the second project is
        // added next to the first.
        final IntegrationTestSetupResponse setupData2 =
                backdoor.testSetupBackdoor().setupTestDataWithoutCleaningUp(testSetup2);
        final ProjectResponse project2 = setupData2.project(projectKey2);

        final String group2Name = IntegrationTestSetupGenerator.getRandomString(20);
        final String requestType2Name = IntegrationTestSetupGenerator.getRandomString(20);

        // Sets the shared client to admin; the create below uses it without calling asUser again.
        groupClient.asUser(ADMIN_USER);
        GroupResponse groupResponse = groupClient.createOrGetGroupIDForName(
                project2.getProjectId(),
                project2.getProjectKey(),
                project2.getPortalKey(),
                group2Name
        );

        assertNotNull("Failed to get group " + group2Name, groupResponse);

        final RequestTypeCreateRequest requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(requestType2Name)
                .description("description")
                .order(0)
                .icon(defaultIconId)
                .issueTypeId(Long.parseLong(defaultIssueType.getId()))
                .build();
        Either<ClientResponse, RequestTypeResponse> response =
                groupClient.createRequestTypeForGroup(project2.getProjectId(), groupResponse.getId(), requestTypeCreateRequest);

        assertTrue("Failed to create request type", response.isRight());
        // Reassigns the shared static field to the request type made in the second project.
        requestType = response.right().get();

        response.right().get().getId();

        // Resolves the group again by name within the second project, giving the id that is passed
        // to the first project below.
        groupResponse = getGroupByName(project2.getProjectId(), project2.getProjectKey(), group2Name, project2.getPortalKey());

        final int groupId2 = groupResponse.getId();

        final RequestTypeCreateRequest toCreate = newUniqueRequestType();

        // The project id comes from the first project and the group id from the second; this
        // mismatch is the case under test.
        final Either<ClientResponse, RequestTypeResponse> created = groupClient.asUser(ADMIN_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupId2, toCreate);
        assertTrue("Could create new request type with empty name", created.isLeft());

    }

    /**
     * A group created by the admin must be readable by the agent, with the same name and id.
     */
    @Test
    public void getGroupById_valid_id_as_agent_returns_group() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5));
        assertTrue(group.isRight());

        final CreateRequestTypeGroupResponse groupResponse = group.right().get();
        final Either<ClientResponse, GroupResponse> resultEither =
                groupClient.asUser(AGENT_USER).getGroupById(project.getProjectId(), groupResponse.getId());
        assertTrue(resultEither.isRight());
        final GroupResponse result = resultEither.right().get();

        assertEquals(groupResponse.getName(), result.getName());
        assertEquals(groupResponse.getId(), result.getId());
    }

    /**
     * Renames a fresh group and checks that the id stays the same while the name changes.
     */
    @Test
    public void updateGroupName__as_admin_with_valid_name_succeeds() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5));
        assertTrue(group.isRight());

        final CreateRequestTypeGroupResponse groupResponse = group.right().get();
        final String newGroupName = IntegrationTestSetupGenerator.getRandomString(5);
        final Either<ClientResponse, GroupResponse> resultEither =
                groupClient.asUser(ADMIN_USER).updateGroupName(project.getProjectId(), groupResponse.getId(), new UpdateRequestTypeGroupRequest(newGroupName));
        assertTrue(resultEither.isRight());

        final GroupResponse result = resultEither.right().get();
        assertEquals(groupResponse.getId(), result.getId());
        assertEquals(newGroupName, result.getName());
    }

    /**
     * Renaming a group to an empty name must be rejected with 400.
     */
    @Test
    public void updateGroupName__as_admin_with_blank_name_fails() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5));
        assertTrue(group.isRight());

        final CreateRequestTypeGroupResponse groupResponse = group.right().get();
        final Either<ClientResponse, GroupResponse> resultEither =
                groupClient.asUser(ADMIN_USER).updateGroupName(project.getProjectId(), groupResponse.getId(), new UpdateRequestTypeGroupRequest(""));
        assertTrue(resultEither.isLeft());
        assertEquals(BAD_REQUEST, resultEither.left().get().getStatus());
    }

    /**
     * Fetches all groups, sorts their ids ascending and reverses them, then sends that order. For
     * example, ids 5, 9, 12, 14 are sent as 14, 12, 9, 5. The assertions expect the three new
     * groups at the front in reverse creation order, which holds when ids grow with creation
     * order.
     */
    @Test
    public void bulkUpdateGroups__reorder_groups_then_retrieve_returns_groups_in_the_order_we_gave_them() {
        final String groupName1 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName2 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName3 = IntegrationTestSetupGenerator.getRandomString(5);

        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName1);
        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName2);
        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName3);

        // No asUser here: the call runs as the admin user set by the creates above.
        final List<GroupResponse> groups = groupClient.getAllRequestTypeGroups(project.getPortalKey()).right().get();
        final List<Integer> reverseGroups = Lists.reverse(
                groups.stream().map(g -> g.getId()).sorted().collect(Collectors.toList())
        );
        // Copies the Integer list into an int array because the request's order field is an int
        // array.
        final int[] order = new int[reverseGroups.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = reverseGroups.get(i);
        }
        final BulkUpdateRequestTypeGroupRequest request = new BulkUpdateRequestTypeGroupRequest();
        // Only order is set; deleted is left unset, so this call only reorders.
        request.order = order;
        final Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> reorderResponse =
                groupClient.asUser(ADMIN_USER).bulkUpdateGroups(project.getProjectId(), request);
        assertThat("Was not expecting a server error when reordering groups", reorderResponse.isRight(), is(true));

        final Either<ClientResponse, List<GroupResponse>> allGroups = groupClient.getAllRequestTypeGroups(project.getPortalKey());
        assertThat("Was not expecting a server error when retrieving groups.", allGroups.isRight(), is(true));
        final List<GroupResponse> groupResponses = allGroups.right().get();

        assertThat("The first group in this list should be Group3", groupResponses.get(0).getName(), is(groupName3));
        assertThat("The second group in this list should be Group2", groupResponses.get(1).getName(), is(groupName2));
        assertThat("The third group in this list should be Group1", groupResponses.get(2).getName(), is(groupName1));
    }

    /**
     * Deletes two of three new groups in one bulk call and checks that only the third is still
     * listed.
     */
    @Test
    public void bulkUpdateGroups__delete_groups_and_ensure_groups_do_not_appear_on_get() {
        final String groupName1 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName2 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName3 = IntegrationTestSetupGenerator.getRandomString(5);

        final Either<ClientResponse, CreateRequestTypeGroupResponse> group1 = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName1);
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group2 = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName2);
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group3 = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName3);

        final int group1Id = group1.right().get().getId();
        final int group2Id = group2.right().get().getId();

        final int[] deletedGroupIds = {group1Id, group2Id};
        final BulkUpdateRequestTypeGroupRequest request = new BulkUpdateRequestTypeGroupRequest();
        // Only deleted is set, so this bulk call removes groups without reordering.
        request.deleted = deletedGroupIds;
        final Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> reorderResponse =
                groupClient.asUser(ADMIN_USER).bulkUpdateGroups(project.getProjectId(), request);
        assertThat("Was not expecting a server error when deleting groups", reorderResponse.isRight(), is(true));

        final Either<ClientResponse, List<GroupResponse>> allGroups = groupClient.getAllRequestTypeGroups(project.getPortalKey());
        assertThat("Was not expecting a server error when retrieving groups.", allGroups.isRight(), is(true));

        List<GroupResponse> groupResponses = allGroups.right().get();

        assertFalse("The groupResponses should not contain group1", groupContains(group1Id, groupResponses));
        assertFalse("The groupResponses should not contain group2", groupContains(group2Id, groupResponses));
        assertTrue("The groupResponses should contain group3", groupContains(group3.right().get().getId(), groupResponses));
    }

    /**
     * Lists the project's request types that are not in GROUP_1, and checks that none of them
     * names the newly created, empty group among its groups.
     */
    @Test
    public void testGetsRequestTypesNotInGroup() {
        final GroupResponse groupResponse = getGroupByName(GROUP_1);

        final String newGroupName = IntegrationTestSetupGenerator.getRandomString(15);
        final Either<ClientResponse, CreateRequestTypeGroupResponse> newGroupEither =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), newGroupName);

        final CreateRequestTypeGroupResponse newGroup = newGroupEither.right().get();

        final Either<ClientResponse, List<RequestTypeResponse>> requestTypesNotInGroupEither =
                groupClient.asUser(ADMIN_USER).getRequestTypesNotInGroup(project.getProjectId(), groupResponse.getId());
        final List<RequestTypeResponse> requesTypesNotInGroup = requestTypesNotInGroupEither.right().get();

        for (RequestTypeResponse response : requesTypesNotInGroup) {
            assertFalse("The requestTypes should not be in this group",
                    groupContains(newGroup.getId(), response.getGroups()));
        }
    }

    /**
     * True when any group in the list has the given id; false for an empty list.
     */
    private boolean groupContains(int group1Id, List<GroupResponse> groupResponses) {
        return groupResponses.stream().anyMatch(g -> g.getId() == group1Id);
    }

    /**
     * Deletes a group through the bulk endpoint, then undoes using the deletion time returned by
     * that call. Exactly one group, the deleted one, must be reported as affected.
     */
    @Test
    public void undoOperations__undo_a_delete_with_a_valid_id_restores_the_deleted_group() {
        final String newGroupName = IntegrationTestSetupGenerator.getRandomString(15);
        final Either<ClientResponse, CreateRequestTypeGroupResponse> newGroupEither =
                groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), newGroupName);

        final CreateRequestTypeGroupResponse newGroup = newGroupEither.right().get();

        final BulkUpdateRequestTypeGroupRequest deleteReq = new BulkUpdateRequestTypeGroupRequest();
        deleteReq.deleted = new int[]{newGroup.getId()};

        final Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> deleteResponse =
                groupClient.asUser(ADMIN_USER).bulkUpdateGroups(project.getProjectId(), deleteReq);

        // The undo request is keyed by this timestamp, so the undo call must come after the delete
        // response is read.
        final long timestamp = deleteResponse.right().get().getDeletedTime();

        final UndoOperationsRequest undoRequest = new UndoOperationsRequest(timestamp);

        final Either<ClientResponse, UndoOperationsResponse> undoResponseEither =
                groupClient.undoOperationsOnGroups(project.getProjectId(), undoRequest);

        final UndoOperationsResponse undoResponse = undoResponseEither.right().get();

        assertThat(undoResponse.affectedGroups.length, is(1));
        assertThat(undoResponse.affectedGroups[0].getId(), is(newGroup.getId()));
    }

    /**
     * Type A is created in group one, then updated to belong to groups one and two, and type B is
     * created in group two. Group one then has 1 request type, 0 of them only in it. Group two has
     * 2 (A and B), 1 of them (B) only in it.
     */
    @Test
    public void getRequestTypesOnlyInGroup__returns_correctly_as_admin() {
        final CreateRequestTypeGroupResponse groupOne = groupClient.asUser(ADMIN_USER)
                .createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5)).right().get();

        final CreateRequestTypeGroupResponse groupTwo = groupClient.asUser(ADMIN_USER)
                .createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5)).right().get();

        final RequestTypeResponse requestTypeBelongsToMultipleGroups = groupClient.asUser(ADMIN_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupOne.getId(), newUniqueRequestType()).right().get();

        // The builder lists both groups, and this update is what makes the request type belong to
        // two groups.
        final RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(requestTypeBelongsToMultipleGroups.getName())
                .description(requestTypeBelongsToMultipleGroups.getDescription())
                .icon(requestTypeBelongsToMultipleGroups.getIcon())
                .order(0)
                .withGroup(groupClient.getGroupById(project.getProjectId(), groupOne.getId()).right().get())
                .withGroup(groupClient.getGroupById(project.getProjectId(), groupTwo.getId()).right().get())
                .build();

        // right().get() makes the test fail here if the update returned a Left.
        groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(
                project.getProjectId(), groupOne.getId(), requestTypeBelongsToMultipleGroups.getId(), updateRequest).right().get();

        groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupTwo.getId(), newUniqueRequestType()).right().get();

        Either<ClientResponse, RequestTypeGroupDeleteConfirmationResponse> deleteConfirmation =
                groupClient.asUser(ADMIN_USER).getGroupDeleteConfirmation(project.getProjectId(), groupOne.getId());
        assertTrue("Rest call should be successful", deleteConfirmation.isRight());
        assertThat("The count of request types only belongs to the deleting group should be correct",
                deleteConfirmation.right().get().getRequestTypesOnlyInGroupCount(), is(0));
        assertThat("Number of request types in group should be correct",
                deleteConfirmation.right().get().getRequestTypeInGroupCount(), is(1));

        deleteConfirmation = groupClient.asUser(ADMIN_USER).getGroupDeleteConfirmation(project.getProjectId(), groupTwo.getId());
        assertTrue("Rest call should be successful", deleteConfirmation.isRight());
        assertThat("The count of request types only belongs to the deleting group should be correct",
                deleteConfirmation.right().get().getRequestTypesOnlyInGroupCount(), is(1));
        assertThat("Number of request types in group should be correct",
                deleteConfirmation.right().get().getRequestTypeInGroupCount(), is(2));
    }

    /**
     * The delete confirmation must be refused to the agent with 403, even for a group that holds a
     * request type.
     */
    @Test
    public void getRequestTypesOnlyInGroup__get_error_as_agent() {
        final CreateRequestTypeGroupResponse groupResponse = groupClient.asUser(ADMIN_USER)
                .createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5)).right().get();

        groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), newUniqueRequestType()).right().get();

        Either<ClientResponse, RequestTypeGroupDeleteConfirmationResponse> deleteConfirmation =
                groupClient.asUser(AGENT_USER).getGroupDeleteConfirmation(project.getProjectId(), groupResponse.getId());
        assertTrue("Rest call should be failed", deleteConfirmation.isLeft());
        assertThat("Failing error should be FORBIDDEN", deleteConfirmation.left().get().getStatus(), is(FORBIDDEN));
    }

    /**
     * Delegates to createOrGetGroupIDForName. This overload takes the group name before the portal
     * key, while the client call takes the portal key before the group name.
     */
    private GroupResponse getGroupByName(final Long projectId, final String projectKey, final String groupName, final String portalKey) {
        return groupClient.createOrGetGroupIDForName(projectId, projectKey, portalKey, groupName);
    }

    /**
     * Uses the shared project from setUp, so this form only serves groups in that project.
     */
    private GroupResponse getGroupByName(String groupName) {
        return getGroupByName(project.getProjectId(), project.getProjectKey(), groupName, project.getPortalKey());
    }

    /**
     * Static because the static setUp needs it to build clients.
     */
    private static String getBaseUrl() {
        return environmentData().getBaseUrl().toExternalForm();
    }

    /**
     * Unlike the request built in setUp, this sets no order. The icon is the shared avatar and the
     * issue type is the project's first one, parsed from its string id.
     */
    private RequestTypeCreateRequest newUniqueRequestType(String name, String description) {
        return new RequestTypeCreateRequest.Builder()
                .description(description)
                .name(name)
                .icon(avatarBean.getId())
                .issueTypeId(Long.parseLong(project.getIssueTypeResponses().get(0).getId()))
                .build();
    }

    /**
     * A random 5-character name and a 10-character description for each call, so repeated creates
     * in the same group use different names.
     */
    private RequestTypeCreateRequest newUniqueRequestType() {
        return newUniqueRequestType(IntegrationTestSetupGenerator.getRandomString(5), IntegrationTestSetupGenerator.getRandomString(10));
    }

}
