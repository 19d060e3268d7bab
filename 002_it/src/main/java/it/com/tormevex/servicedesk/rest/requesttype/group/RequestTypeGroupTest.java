/*
 * Exercises the service desk REST endpoints for request type groups against a running instance:
 * listing, creating, updating and deleting request types inside a group; creating, renaming,
 * reordering, bulk-deleting and undoing the deletion of groups; and the counts shown before a
 * group is deleted. setUp builds one project with admin, agent and customer users, plus one
 * request type named NAME in GROUP_1, and every test shares these static values. Most tests first
 * resolve GROUP_1 through getGroupByName, which reads the groups of the setUp request type via
 * requestTypeClient, then drive groupClient as a chosen user. Each call returns an Either with the
 * raw ClientResponse on the left for a failure and the parsed body on the right, so tests assert
 * isLeft or isRight and often the HTTP status.
 */
package it.com.tormevex.servicedesk.rest.requesttype.group;

import com.atlassian.fugue.Either;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.group.RequestTypeGroupDeleteConfirmationResponse;
import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupRequest;
import it.com.tormevex.servicedesk.client.group.models.BulkUpdateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsRequest;
import it.com.tormevex.servicedesk.client.group.models.UndoOperationsResponse;
import it.com.tormevex.servicedesk.client.requesttype.CreateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeClient;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponseForScala;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeUpdateRequest;
import it.com.tormevex.servicedesk.client.requesttype.UpdateRequestTypeGroupRequest;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

public class RequestTypeGroupTest extends BaseServiceDeskIntegrationTest {
    /**
     * Name given to the setUp request type. The two list tests find that request type by this
     * exact name, so if it were renamed their get(0) would throw.
     */
    private static final String NAME = "name";

    /**
     * Group that the setUp request type is created in. getGroupByName finds it by this name among
     * the groups of that request type.
     */
    private static final String GROUP_1 = "group1";

    /**
     * HTTP status codes compared with ClientResponse.getStatus in the failure tests. This one is
     * cast to long where assertEquals(long, long) is used and compared as an int through is() in
     * the agent delete-confirmation test.
     */
    private static final int FORBIDDEN = 403;

    private static final int BAD_REQUEST = 400;

    private static final int NOT_FOUND = 404;

    /**
     * ID that the update and delete tests pass as a request type not found in GROUP_1. With it,
     * the update call yields Left and the delete call yields a 404.
     */
    private static final int INVALID_REQUEST_TYPE_ID = 23452346;

    /**
     * Users created by setUp and deleted by tearDown. Tests pick one per call to check which roles
     * each endpoint accepts or refuses.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();

    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();

    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    /**
     * Shared by all tests. asAnonymous is called on it without using its result, so that call
     * changes the identity this client sends. Later calls made without asUser run under whatever
     * identity the client last carries.
     */
    private static GroupClient groupClient;

    private static ProjectResponse project;

    private static RequestTypeClient requestTypeClient;

    /**
     * Request type created in setUp. Its ID is the key that getGroupByName uses to reach GROUP_1.
     */
    private static RequestTypeResponseForScala requestType;

    /**
     * Carries only the ID of the project's first issue type. The ID is held as a String and parsed
     * to long wherever a request type is created from it.
     */
    private static IssueTypeJsonBean defaultIssueType;

    /**
     * ID of the chosen system avatar. It is the icon for the request types created by setUp and by
     * the wrong-project test.
     */
    private static int defaultIconId;

    private static long issueTypeId;

    /**
     * System avatar picked in setUp. newUniqueRequestType uses its ID as the icon, and the admin
     * create test expects that same icon back.
     */
    private static AvatarBean avatarBean;

    private static String name;

    private static String description;

    /**
     * As a JUnit class rule it wraps the whole class run, setUp and tearDown included. So whatever
     * data restore it performs with backdoor and SuperEmptyDataSet happens before setUp creates
     * any data.
     */
    @ClassRule
    public static ServiceDeskDataRestoreRule serviceDeskDataRestoreRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * Runs once before all tests and fills the shared static fields. A failure here, such as a
     * Left from an icon or create call, fails every test in the class.
     */
    @BeforeClass
    public static void setUp() {
        // Random 10-character project key. The same key is used below to read the created project
        // back out of the setup response.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        final List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        // Sends the built setup through the backdoor. The response is then looked up by the key to
        // get the project it created.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);

        project = setupData.project(projectKey);
        // Set to admin here and never switched in this class. So getGroupByName and the request
        // type creates always run with admin rights.
        requestTypeClient = new RequestTypeClient(getBaseUrl());
        requestTypeClient.asUser(ADMIN_USER);
        // Icons are read through a separate client built on RestClient with admin rights,
        // independent of requestTypeClient.
        final RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(getBaseUrl(), "").asAdmin());
        // Takes the first system avatar. right().get() throws if the call returned Left, and
        // get(0) throws if the system list is empty.
        avatarBean = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get().getSystem().get(0);
        defaultIconId = avatarBean.getId();
        defaultIssueType = new IssueTypeJsonBean();
        // Only the first issue type of the project is used, here and in newUniqueRequestType.
        defaultIssueType.setId(project.getIssueTypeResponses().get(0).getId());
        ArrayList<String> groups = Lists.newArrayList(GROUP_1);
        // Creates the shared request type named NAME, using the first issue type and a group list
        // holding only GROUP_1. Tests later reach GROUP_1 through this request type's groups.
        Either<ClientResponse, RequestTypeResponseForScala> response = requestTypeClient.createRequestType(project.getPortalKey(), NAME, defaultIconId, Long.parseLong(defaultIssueType.getId()), "description", groups);
        // Stops the class at setup if creation returned Left, instead of every test failing later
        // on right().get().
        assertTrue("Failed to create request type", response.isRight());
        requestType = response.right().get();

        // Built without an identity. Each test sets the user on its calls through asUser or
        // asAnonymous.
        groupClient = new GroupClient(getBaseUrl());
        issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        name = IntegrationTestSetupGenerator.getRandomString(5);
        description = IntegrationTestSetupGenerator.getRandomString(10);
        backdoor.systemIconsReloadBackdoorClient().asUser(ADMIN_USER);
        backdoor.systemIconsReloadBackdoorClient().reload();
    }

    /**
     * Deletes only the three users. The project and any groups or request types made in setUp or
     * by tests are not removed here.
     */
    @AfterClass
    public static void tearDown() {
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(AGENT_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER.getUsername());
    }

    /**
     * Admin lists GROUP_1's request types and must find the setUp one. right().get() throws if the
     * call failed, and get(0) throws if no entry is named NAME.
     */
    @Test
    public void getRequestTypes__as_admin_contains_all() {
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());

        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());


        RequestTypeResponse response = requestTypesForGroup.right().get().stream().filter(requestType -> NAME.equals(requestType.getName())).collect(Collectors.toList()).get(0);

        assertEquals(response.getName(), NAME);
    }

    /**
     * Same check run as the agent, so an agent must be allowed to list a group's request types.
     */
    @Test
    public void getRequestTypes__as_agent_contains_all() {
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());

        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(AGENT_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());


        RequestTypeResponse response = requestTypesForGroup.right().get().stream().filter(requestType -> NAME.equals(requestType.getName())).collect(Collectors.toList()).get(0);

        assertEquals(response.getName(), NAME);
    }

    /**
     * Counts GROUP_1's request types before and after one create, so the test holds whatever other
     * tests added to the group first. For example, 3 before and 4 after gives the expected
     * difference of 1.
     */
    @Test
    public void createRequestType__as_admin_succeeds() {
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        // These locals shadow the static name and description fields. The assertions below compare
        // against the locals.
        final String name = IntegrationTestSetupGenerator.getRandomString(5);
        final String description = IntegrationTestSetupGenerator.getRandomString(10);
        RequestTypeCreateRequest toCreate = newUniqueRequestType(name, description);
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroupBefore = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());

        Either<ClientResponse, RequestTypeResponse> created = groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), toCreate);

        assertTrue("Failed to create a request type", created.isRight());

        RequestTypeResponse response = created.right().get();
        assertEquals(name, response.getName());
        assertEquals(description, response.getDescription());
        // The created request type must carry the icon that newUniqueRequestType set from
        // avatarBean.
        assertEquals(avatarBean.getId(), response.getIcon());
        // longValue() unboxes the project ID, so assertEquals(long, long) compares it with the
        // response's project ID.
        assertEquals(project.getProjectId().longValue(), response.getProjectId());

        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        List<Integer> ids = requestTypesForGroup.right().get().stream().map(RequestTypeResponse::getId).collect(Collectors.toList());
        List<Integer> idsBefore = requestTypesForGroupBefore.right().get().stream().map(RequestTypeResponse::getId).collect(Collectors.toList());
        assertEquals("Wrong number of request types", 1, ids.size() - idsBefore.size());
        // Besides the count, the re-read list must hold the exact ID returned by the create call.
        assertTrue("The list of request types did not contain the created ID ", ids.contains(response.getId()));
    }

    /**
     * Checks that creating a request type with an empty name is refused. Only the Left result is
     * checked, not its status.
     */
    @Test
    public void createRequestType__with_empty_name_fails() {
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());

        RequestTypeCreateRequest toCreate = newUniqueRequestType();
        // Blanks the random name after building, so the request differs from a valid one only in
        // its name.
        toCreate.setName("");

        final Either<ClientResponse, RequestTypeResponse> created = groupClient
                .asUser(ADMIN_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), toCreate);

        assertTrue("Could create new request type with empty name", created.isLeft());
    }

    /**
     * An anonymous caller creating a request type in GROUP_1 must be refused with 403.
     */
    @Test
    public void createRequestType__as_anonymous_fails() {
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());

        final RequestTypeCreateRequest createRequest = newUniqueRequestType();
        // Switches groupClient itself to anonymous, so the call below, made without asUser, goes
        // out unauthenticated. Later tests set the user again through asUser.
        groupClient.asAnonymous();
        final Either<ClientResponse, RequestTypeResponse> created = groupClient
                .createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), createRequest);

        assertTrue("Anonymous is able to create a new request type", created.isLeft());
        // FORBIDDEN is cast to long to match the long returned by the assertEquals overload used
        // with getStatus.
        assertEquals((long) FORBIDDEN, created.left().get().getStatus());
    }

    /**
     * Checks that an agent creating a request type in GROUP_1 is refused with 403, the same status
     * an anonymous caller gets.
     */
    @Test
    public void createRequestType__as_agent_succeeds() {
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        final RequestTypeCreateRequest createRequest = newUniqueRequestType();

        final Either<ClientResponse, RequestTypeResponse> created = groupClient
                .asUser(AGENT_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), createRequest);

        assertTrue("Agent is able to create new request type", created.isLeft());
        assertEquals((long) FORBIDDEN, created.left().get().getStatus());
    }

    /**
     * Checks that an admin update of name and description is returned in the response, is kept on
     * a later read, and can be sent a second time.
     */
    @Test
    public void updateRequestType_with_valid_values_updates_successfully() {
        // Setup
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        // A request type of its own is created here, so the one from setUp keeps its name for the
        // tests that filter by it. The test reads its ID and icon rather than assuming them.
        final RequestTypeResponse original = groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), newUniqueRequestType()).right().get();

        final String newName = IntegrationTestSetupGenerator.getRandomString(10);
        final String newDescription = IntegrationTestSetupGenerator.getRandomString(10);
        // Reuses the created type's own icon and order 0, so only the name and description differ
        // from the stored values.
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(newName)
                .description(newDescription)
                .icon(original.getIcon())
                .order(0)
                .build();

        // Exercise
        Either<ClientResponse, RequestTypeResponse> updated = groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);

        //Verify
        assertTrue (updated.isRight());

        assertEquals(updateRequest.getName(), updated.right().get().getName());
        assertEquals(updateRequest.getDescription(), updated.right().get().getDescription());
        assertEquals(updateRequest.getIcon(), updated.right().get().getIcon());
        assertEquals(project.getProjectId().longValue(), updated.right().get().getProjectId());
        // The update must keep the ID; it must not create a new request type.
        assertEquals(original.getId(), updated.right().get().getId());

        // Re-reads the group to confirm the change was stored, not only echoed in the update
        // response.
        requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        // The assertions run only for the entry whose ID equals the updated one; other request
        // types in the group are ignored.
        requestTypesForGroup.right().get().stream().filter(requestType -> requestType.getId() == (original.getId())).forEach(requestType -> {
            assertEquals("Updated name is incorrect", updateRequest.getName(), requestType.getName());
            assertEquals("Updated description is incorrect", updateRequest.getDescription(), requestType.getDescription());
        });

        // Repeats the identical update. It must still return Right even though the values now
        // match the stored ones.
        updated = groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);
        assertTrue (updated.isRight());
    }

    /**
     * Updating a request type ID absent from the group must return Left; the status is not
     * checked.
     */
    @Test
    public void updateRequestType__invalid_request_type_id_returns_not_found_error() {
        //Setup
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());

        // No icon is set here, unlike the other update requests.
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(IntegrationTestSetupGenerator.getRandomString(5))
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .order(0).build();

        //Exercise
        Either<ClientResponse, RequestTypeResponse> updated = groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), INVALID_REQUEST_TYPE_ID, updateRequest);

        //Verify
        assertTrue (updated.isLeft());
    }

    /**
     * An anonymous update of a request type in GROUP_1 must be refused.
     */
    @Test
    public void updateRequestType__as_anonymous_returns_error() {
        //Setup
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        // Takes the first request type listed in GROUP_1. get(0) finds one as long as the setUp
        // request type stays in the group. Because the update is expected to fail, its name is
        // left unchanged.
        final RequestTypeResponse original = requestTypesForGroup.right().get().get(0);

        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(IntegrationTestSetupGenerator.getRandomString(5))
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .order(0)
                .build();

        //Exercise
        groupClient.asAnonymous();
        // Runs after asAnonymous on the shared client, so the call carries no user.
        Either<ClientResponse, RequestTypeResponse> updated = groupClient.updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);

        //Verify
        assertTrue (updated.isLeft());
    }

    /**
     * An agent's update must be refused, even though the request copies the type's existing icon.
     */
    @Test
    public void updateRequestType__as_agent_returns_error() {
        //Setup
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        final RequestTypeResponse original = requestTypesForGroup.right().get().get(0);

        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(IntegrationTestSetupGenerator.getRandomString(5))
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .icon(original.getIcon())
                .order(0)
                .build();

        //Exercise
        Either<ClientResponse, RequestTypeResponse> updated = groupClient.asUser(AGENT_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);

        //Verify
        assertTrue (updated.isLeft());
    }

    /**
     * An admin update with an empty name must be refused. All the other fields are valid, so the
     * name alone causes the Left.
     */
    @Test
    public void updateRequestType__invalid_name_returns_error() {
        //Setup
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        final RequestTypeResponse original = requestTypesForGroup.right().get().get(0);

        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name("")
                .description(IntegrationTestSetupGenerator.getRandomString(10))
                .icon(original.getIcon())
                .order(0)
                .build();

        //Exercise
        Either<ClientResponse, RequestTypeResponse> updated = groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), original.getId(), updateRequest);

        //Verify
        assertTrue (updated.isLeft());
    }

    /**
     * Creates a fresh request type and deletes it, so the setUp request type in GROUP_1 stays in
     * place for the other tests.
     */
    @Test
    public void delete__valid_request_type_returns_true() {
        //Setup
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        RequestTypeCreateRequest toCreate = newUniqueRequestType();
        Either<ClientResponse, RequestTypeResponse> created = groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), toCreate);
        assertTrue(created.isRight());

        //Exercise
        Either<ClientResponse, RequestTypeResponse> deleted = groupClient.asUser(ADMIN_USER).deleteRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), created.right().get().getId());

        //Verify
        assertTrue(deleted.isRight());
        // The delete call returns the deleted request type, whose ID must match the one created.
        assertEquals(created.right().get().getId(), deleted.right().get().getId());

        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), groupResponse.getId());
        // Scans the re-read group for the deleted ID. The flag stays false if the list is empty or
        // the ID is gone.
        boolean found = false;
        for (RequestTypeResponse requestType : requestTypesForGroup.right().get()) {
            if (requestType.getId() == created.right().get().getId()) {
                found = true;
            }
        }
        assertFalse("ID " + created.right().get().getId() + " was not deleted", found);
    }

    /**
     * Deleting an unknown request type ID must fail with 404, unlike the update case, which checks
     * only for Left.
     */
    @Test
    public void delete__invalid_request_type_returns_error() {
        //Setup
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());

        //Exercise
        Either<ClientResponse, RequestTypeResponse> deleted = groupClient.asUser(ADMIN_USER).deleteRequestTypeForGroup(project.getProjectId(), groupResponse.getId(), INVALID_REQUEST_TYPE_ID);

        //Verify
        assertTrue(deleted.isLeft());
        assertEquals((long)NOT_FOUND, deleted.left().get().getStatus());
    }

    /**
     * Group ID 0 does not match any group, but the endpoint must answer with a successful empty
     * list, not an error.
     */
    @Test
    public void getRequestTypesInGroup__invalid_group_returns_empty_list() {
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesForGroup = groupClient.asUser(ADMIN_USER).getRequestTypesForGroup(project.getProjectId(), 0);

        assertTrue("Error returned", requestTypesForGroup.isRight());
        assertEquals("No groups should have been returned", 0, requestTypesForGroup.right().get().size());
    }

    /**
     * An admin creating a group with a random 5-character name must get back a positive ID.
     */
    @Test
    public void createRequestTypeGroup_valid_name_succeeds() {
        String groupName = IntegrationTestSetupGenerator.getRandomString(5);
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName);
        assertTrue(group.isRight());
        assertTrue(group.right().get().getId() > 0);
    }

    @Test
    public void createRequestTypeGroup_duplicate_name_returns_400() {
        String groupName = IntegrationTestSetupGenerator.getRandomString(5);
        // The result of this first create is not checked. The duplicate assertion below relies on
        // it having succeeded.
        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName);

        final Either<ClientResponse, CreateRequestTypeGroupResponse> duplicate = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName);
        assertTrue(duplicate.isLeft());
        // The second create with the same name must fail with 400, not succeed or return a
        // different error.
        assertEquals((long)BAD_REQUEST, duplicate.left().get().getStatus());
    }

    /**
     * A group with an empty name must be refused with 400.
     */
    @Test
    public void createRequestTypeGroup_empty_name_returns_http_400() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), "");
        assertTrue(group.isLeft());
        assertEquals((long)BAD_REQUEST, group.left().get().getStatus());
    }

    @Test
    public void createRequestTypeGroup_very_large_name_returns_http_400() {
        // A 257-character random name must be refused with 400.
        final Either<ClientResponse, CreateRequestTypeGroupResponse> duplicate = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(257));
        assertTrue(duplicate.isLeft());
        assertEquals((long)BAD_REQUEST, duplicate.left().get().getStatus());
    }

    /**
     * Builds a second project with its own group, then tries to create a request type in that
     * group through the first project. The server must refuse that mix.
     */
    @Test
    public void createRequestTypeGroup_group_is_in_wrong_project_returns_error() {

        final String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        // Only the admin user is needed in the second project.
        final List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        // Uses the backdoor's setupTestDataWithoutCleaningUp rather than the setupTestData call in
        // setUp. The shared project from setUp is still used below, so this second setup must
        // leave it in place.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestDataWithoutCleaningUp(testSetup);
        ProjectResponse project2 = setupData.project(projectKey);

        final String group2Name = IntegrationTestSetupGenerator.getRandomString(20);
        final String requestType2Name = IntegrationTestSetupGenerator.getRandomString(20);
        ArrayList<String> groups = Lists.newArrayList(group2Name);
        // Creates a request type in the second project under a new random group name, using the
        // icon and issue type ID taken from the first project in setUp.
        Either<ClientResponse, RequestTypeResponseForScala> response = requestTypeClient.createRequestType(project2.getPortalKey(), requestType2Name, defaultIconId, Long.parseLong(defaultIssueType.getId()), "description", groups);
        assertTrue("Failed to create request type", response.isRight());

        final int requestTypeID2 = response.right().get().getId();

        // Uses the three-argument lookup with project2's portal key, since the shared overload
        // always reads the first project.
        GroupResponse groupResponse = getGroupByName(group2Name, requestTypeID2, project2.getPortalKey());
        int groupId2 = groupResponse.getId();

        final RequestTypeCreateRequest toCreate = newUniqueRequestType();

        final Either<ClientResponse, RequestTypeResponse> created = groupClient
                .asUser(ADMIN_USER)
                .createRequestTypeForGroup(project.getProjectId(), groupId2, toCreate);

        assertTrue("Could create new request type with empty name", created.isLeft());
    }

    /**
     * A group created by the admin must be readable by the agent through getGroupById, with the
     * same name and ID.
     */
    @Test
    public void getGroupById_valid_id_as_agent_returns_group() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5));
        assertTrue(group.isRight());
        CreateRequestTypeGroupResponse groupResponse = group.right().get();

        Either<ClientResponse, GroupResponse> resultEither = groupClient.asUser(AGENT_USER).getGroupById(project.getProjectId(), groupResponse.getId());

        assertTrue(resultEither.isRight());
        GroupResponse result = resultEither.right().get();
        assertEquals(groupResponse.getName(), result.getName());
        assertEquals(groupResponse.getId(), result.getId());
    }

    /**
     * Renames a new group as admin; the response must keep the ID and show the new name.
     */
    @Test
    public void updateGroupName__as_admin_with_valid_name_succeeds() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5));
        assertTrue(group.isRight());
        CreateRequestTypeGroupResponse groupResponse = group.right().get();
        final String newGroupName = IntegrationTestSetupGenerator.getRandomString(5);

        final Either<ClientResponse, GroupResponse> resultEither = groupClient.asUser(ADMIN_USER).updateGroupName(
                project.getProjectId(), groupResponse.getId(), new UpdateRequestTypeGroupRequest(newGroupName));

        assertTrue(resultEither.isRight());
        GroupResponse result = resultEither.right().get();
        assertEquals(groupResponse.getId(), result.getId());
        assertEquals(newGroupName, result.getName());
    }

    /**
     * Renaming a group to an empty name must be refused with 400.
     */
    @Test
    public void updateGroupName__as_admin_with_blank_name_fails() {
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), IntegrationTestSetupGenerator.getRandomString(5));
        assertTrue(group.isRight());
        CreateRequestTypeGroupResponse groupResponse = group.right().get();

        final Either<ClientResponse, GroupResponse> resultEither = groupClient.asUser(ADMIN_USER).updateGroupName(
                project.getProjectId(), groupResponse.getId(), new UpdateRequestTypeGroupRequest(""));

        assertTrue(resultEither.isLeft());
        assertEquals((long)BAD_REQUEST, resultEither.left().get().getStatus());
    }

    /**
     * Creates three groups, reverses the order of every group in the portal by ID, and checks that
     * the three new groups come back first, newest first.
     */
    @Test
    public void bulkUpdateGroups__reorder_groups_then_retrieve_returns_groups_in_the_order_we_gave_them() {
        final String groupName1 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName2 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName3 = IntegrationTestSetupGenerator.getRandomString(5);

        // We create "Group 1", "Group 2", then "Group 3"
        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName1);
        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName2);
        groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName3);

        // Then retrieve existing IDs, and reverse them
        List<GroupResponse> groups = groupClient.getAllRequestTypeGroups(project.getPortalKey()).right().get();
        // Sorts the IDs ascending, then reverses them. For example, IDs 1, 5, 6, 7, where 5, 6 and
        // 7 are the new groups, become 7, 6, 5, 1.
        final List<Integer> reverseGroups = Lists.reverse(groups.stream().map(g -> g.getId()).sorted().collect(Collectors.toList()));
        // The request takes a primitive int array, so the boxed list is copied into one element by
        // element.
        int[] order = new int[reverseGroups.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = reverseGroups.get(i);
        }

        BulkUpdateRequestTypeGroupRequest request = new BulkUpdateRequestTypeGroupRequest();
        // Only the order field is set; deleted is left unset on this request.
        request.order = order;

        // Given we have 3 groups to update, intentionally passing in the request to reverse those groups
        final Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> reorderResponse = groupClient.asUser(ADMIN_USER).bulkUpdateGroups(project.getProjectId(), request);

        assertThat("Was not expecting a server error when reordering groups", reorderResponse.isRight(), is(true));

        // after retrieving that, we should be able to see them in the reversed order
        final Either<ClientResponse, List<GroupResponse>> allGroups = groupClient.getAllRequestTypeGroups(project.getPortalKey());
        assertThat("Was not expecting a server error when retrieving groups.", allGroups.isRight(), is(true));
        List<GroupResponse> groupResponses = allGroups.right().get();

        // Expects groups 3, 2, 1 at the head. This holds only if the three new groups received the
        // highest IDs in creation order, since the reversed order is by ID.
        assertThat("The first group in this list should be Group3", groupResponses.get(0).getName(), is(groupName3));
        assertThat("The second group in this list should be Group2", groupResponses.get(1).getName(), is(groupName2));
        assertThat("The third group in this list should be Group1", groupResponses.get(2).getName(), is(groupName1));
    }


    /**
     * Bulk-deletes two of three new groups and checks that the portal list no longer has those two
     * but still has the third.
     */
    @Test
    public void bulkUpdateGroups__delete_groups_and_ensure_groups_do_not_appear_on_get() {
        final String groupName1 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName2 = IntegrationTestSetupGenerator.getRandomString(5);
        final String groupName3 = IntegrationTestSetupGenerator.getRandomString(5);

        // We create "Group 1", "Group 2", then "Group 3"
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group1 = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName1);
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group2 = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName2);
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group3 = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), groupName3);

        // Only the first two IDs are sent for deletion. The third group is kept to show that the
        // bulk call leaves unlisted groups alone.
        final int group1Id = group1.right().get().getId();
        final int group2Id = group2.right().get().getId();

        // Given we have 2 groups to delete, intentionally passing in the request to delete them
        int[] deletedGroupIds = new int[]{group1Id, group2Id};
        BulkUpdateRequestTypeGroupRequest request = new BulkUpdateRequestTypeGroupRequest();
        // Only the deleted field is set; order is left unset on this request.
        request.deleted = deletedGroupIds;

        final Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> reorderResponse = groupClient.asUser(ADMIN_USER).bulkUpdateGroups(project.getProjectId(), request);
        assertThat("Was not expecting a server error when deleting groups", reorderResponse.isRight(), is(true));
        // Called without asUser, so it uses groupClient's current identity.
        final Either<ClientResponse, List<GroupResponse>> allGroups = groupClient.getAllRequestTypeGroups(project.getPortalKey());
        assertThat("Was not expecting a server error when retrieving groups.", allGroups.isRight(), is(true));
        List<GroupResponse> groupResponses = allGroups.right().get();

        assertFalse("The groupResponses should not contain group1", groupContains(group1Id, groupResponses));
        assertFalse("The groupResponses should not contain group2", groupContains(group2Id, groupResponses));
        assertTrue("The groupResponses should contain group3", groupContains(group3.right().get().getId(), groupResponses));
    }

    /**
     * Lists the request types outside GROUP_1 and checks that none of them belongs to a newly
     * created, empty group.
     */
    @Test
    public void testGetsRequestTypesNotInGroup() {
        // SETUP
        // Fetch initial group
        GroupResponse groupResponse = getGroupByName(GROUP_1, requestType.getId());
        String newGroupName = IntegrationTestSetupGenerator.getRandomString(15);

        // Create 1 additional group
        Either<ClientResponse, CreateRequestTypeGroupResponse> newGroupEither = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), newGroupName);
        // right().get() throws if creating the group failed, so the test fails before the exercise
        // step.
        CreateRequestTypeGroupResponse newGroup = newGroupEither.right().get();

        // EXCERCISE
        Either<ClientResponse, List<RequestTypeResponse>> requestTypesNotInGroupEither = groupClient.asUser(ADMIN_USER).getRequestTypesNotInGroup(project.getProjectId(), groupResponse.getId());

        // VERIFY
        List<RequestTypeResponse> requesTypesNotInGroup = requestTypesNotInGroupEither.right().get();
        // If no request type lies outside GROUP_1, the loop runs zero times and asserts nothing.
        for (RequestTypeResponse response : requesTypesNotInGroup) {
            // Reuses groupContains on each request type's own group list rather than on a portal
            // list.
            assertFalse("The requestTypes should not be in this group", groupContains(newGroup.getId(), response.getGroups()));
        }
    }

    /**
     * True when any group in the list has the given ID; false for an empty list. Used on both
     * portal group lists and a request type's groups.
     */
    private boolean groupContains(final int group1Id, final List<GroupResponse> groupResponses) {
        return groupResponses.stream().anyMatch(g -> g.getId() == group1Id);
    }

    /**
     * Deletes one new group, then undoes the operation using the deletion time, and expects
     * exactly that group to be reported back.
     */
    @Test
    public void undoOperations__undo_a_delete_with_a_valid_id_restores_the_deleted_group() {
        // SETUP
        // Create 1 additional group
        String newGroupName = IntegrationTestSetupGenerator.getRandomString(15);
        Either<ClientResponse, CreateRequestTypeGroupResponse> newGroupEither = groupClient.asUser(ADMIN_USER)
                .createRequestTypeGroup(project.getProjectId(), project.getProjectKey(), newGroupName);
        CreateRequestTypeGroupResponse newGroup = newGroupEither.right().get();

        // Delete the new group
        BulkUpdateRequestTypeGroupRequest deleteReq = new BulkUpdateRequestTypeGroupRequest();
        deleteReq.deleted = new int[] {newGroup.getId()};
        final Either<ClientResponse, BulkUpdateRequestTypeGroupResponse> deleteResponse = groupClient
                .asUser(ADMIN_USER)
                .bulkUpdateGroups(project.getProjectId(), deleteReq);
        // The bulk delete response carries the deletion time. The undo request below is keyed by
        // this value, not by the group ID.
        long timestamp = deleteResponse.right().get().getDeletedTime();

        // EXERCISE: Undo the operation
        UndoOperationsRequest undoRequest = new UndoOperationsRequest(timestamp);
        // Called without asUser, so it runs with the identity groupClient last carried, which is
        // admin from the delete call above in this test.
        Either<ClientResponse, UndoOperationsResponse> undoResponseEither =
                groupClient.undoOperationsOnGroups(project.getProjectId(), undoRequest);

        //  VERIFY
        UndoOperationsResponse undoResponse = undoResponseEither.right().get();

        // Exactly one group must be affected by the undo, and it must be the one deleted above.
        assertThat(undoResponse.affectedGroups.length, is(1));
        assertThat(undoResponse.affectedGroups[0].getId(), is(newGroup.getId()));
    }

    /**
     * Builds two groups that share one request type while group two also holds a type of its own.
     * Group one then has 1 request type, 0 of them only in it. Group two has 2 request types, 1 of
     * them only in it.
     */
    @Test
    public void getRequestTypesOnlyInGroup__returns_correctly_as_admin() {
        // SETUP
        // Create 2 additional groups
        CreateRequestTypeGroupResponse groupOne = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(),
                IntegrationTestSetupGenerator.getRandomString(5)).right().get();
        CreateRequestTypeGroupResponse groupTwo = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(),
                IntegrationTestSetupGenerator.getRandomString(5)).right().get();
        // Create 1 request type belongs only to group one
        RequestTypeResponse requestTypeBelongsToOne = groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupOne.getId(),
                newUniqueRequestType()).right().get();
        // Add group two to that request type
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(requestTypeBelongsToOne.getName())
                .description(requestTypeBelongsToOne.getDescription())
                .icon(requestTypeBelongsToOne.getIcon())
                .order(0)
                .withGroup(groupClient.getGroupById(project.getProjectId(), groupOne.getId()).right().get())
                .withGroup(groupClient.getGroupById(project.getProjectId(), groupTwo.getId()).right().get())
                .build();
        // Sends the update through group one's path with both groups listed, so the request type
        // ends up in both. right().get() throws if the update failed.
        groupClient.asUser(ADMIN_USER).updateRequestTypeForGroup(project.getProjectId(), groupOne.getId(), requestTypeBelongsToOne.getId(), updateRequest).right().get();
        // Create additional request type only belong to group two
        groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupTwo.getId(),
                newUniqueRequestType()).right().get();

        // EXERCISE & VERIFY: group one
        final Either<ClientResponse, RequestTypeGroupDeleteConfirmationResponse> deleteConfirmationGroupOne =
                groupClient.asUser(ADMIN_USER).getGroupDeleteConfirmation(project.getProjectId(), groupOne.getId());
        // Group one's only request type is shared with group two, so its only-in-group count is 0
        // while its total is 1.
        assertTrue("Rest call should be successful", deleteConfirmationGroupOne.isRight());
        assertThat("The count of request types only belongs to the deleting group should be correct",
                deleteConfirmationGroupOne.right().get().getRequestTypesOnlyInGroupCount(), is(0));
        assertThat("Number of request types in group should be correct",
                deleteConfirmationGroupOne.right().get().getRequestTypeInGroupCount(), is(1));

        // EXERCISE & VERIFY: group two
        final Either<ClientResponse, RequestTypeGroupDeleteConfirmationResponse> deleteConfirmationGroupTwo =
                groupClient.asUser(ADMIN_USER).getGroupDeleteConfirmation(project.getProjectId(), groupTwo.getId());
        // Group two holds the shared type and its own type, giving a total of 2, and only its own
        // type counts as only-in-group, giving 1.
        assertTrue("Rest call should be successful", deleteConfirmationGroupTwo.isRight());
        assertThat("The count of request types only belongs to the deleting group should be correct",
                deleteConfirmationGroupTwo.right().get().getRequestTypesOnlyInGroupCount(), is(1));
        assertThat("Number of request types in group should be correct",
                deleteConfirmationGroupTwo.right().get().getRequestTypeInGroupCount(), is(2));

    }

    /**
     * An agent asking for the delete confirmation of a group that holds one request type must be
     * refused with 403.
     */
    @Test
    public void getRequestTypesOnlyInGroup__get_error_as_agent() {
        // SETUP
        // Create 1 additional group
        CreateRequestTypeGroupResponse groupResponse = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(project.getProjectId(), project.getProjectKey(),
                IntegrationTestSetupGenerator.getRandomString(5)).right().get();
        // Create 1 request type belongs only to that group
        groupClient.asUser(ADMIN_USER).createRequestTypeForGroup(project.getProjectId(), groupResponse.getId(),
                newUniqueRequestType()).right().get();

        // EXERCISE
        final Either<ClientResponse, RequestTypeGroupDeleteConfirmationResponse> deleteConfirmation =
                groupClient.asUser(AGENT_USER).getGroupDeleteConfirmation(project.getProjectId(), groupResponse.getId());

        // VERIFY
        assertTrue("Rest call should be failed", deleteConfirmation.isLeft());
        // getStatus is compared as an int with the FORBIDDEN constant through is().
        assertThat("Failing error should be FORBIDDEN",
                deleteConfirmation.left().get().getStatus(), is(FORBIDDEN));
    }

    /**
     * Finds a group by name among the groups of one request type in the given portal. The lookup
     * runs through requestTypeClient, which carries admin rights from setUp.
     */
    private GroupResponse getGroupByName(String groupName, int requestTypeID, String portalKey) {
        Either<ClientResponse, List<GroupResponse>> result = requestTypeClient.getGroupsForRequestType(portalKey, requestTypeID);

        // Fails the test at once if the groups could not be read, before the name search.
        assertTrue("Failed to get group", result.isRight());
        List<GroupResponse> list = result.right().get();
        // Linear scan returning the first group whose name matches exactly; String.equals makes
        // the match case-sensitive.
        for (GroupResponse groupResponse : list) {
            if (groupResponse.getName().equals(groupName)) {
                return groupResponse;
            }
        }

        // Reached when no group of that request type has the name, such as when the request type
        // was never attached to it.
        throw new RuntimeException("Group does not exist");
    }

    /**
     * Shortcut for the shared project, whose portal key every test except the wrong-project one
     * uses.
     */
    private GroupResponse getGroupByName(String groupName, int requestTypeID) {
        return getGroupByName(groupName, requestTypeID, project.getPortalKey());
    }

    /**
     * Static because the static setUp needs it to build the clients before any test instance
     * exists.
     */
    private static String getBaseUrl() {
        return environmentData().getBaseUrl().toExternalForm();
    }

    /**
     * Builds a create request with the given name and description, the setUp avatar as icon and
     * the project's first issue type. The issue type ID is parsed from its String form.
     */
    private RequestTypeCreateRequest newUniqueRequestType(final String name, final String description) {
        return new RequestTypeCreateRequest.Builder()
                .description(description)
                .name(name)
                .icon(avatarBean.getId())
                .issueTypeId(Long.parseLong(project.getIssueTypeResponses().get(0).getId()))
                .build();
    }

    /**
     * Draws a random 5-character name and 10-character description. Tests that only need some
     * valid request type use this form.
     */
    private RequestTypeCreateRequest newUniqueRequestType() {
        return newUniqueRequestType(IntegrationTestSetupGenerator.getRandomString(5), IntegrationTestSetupGenerator.getRandomString(10));
    }
}
