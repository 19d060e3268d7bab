/*
 * Integration tests for the REST endpoints that create, read, list, update and delete request
 * types in a service desk project's hidden group. setUp builds one project with an admin, an agent
 * and a customer, and stores two system icons, a random name and a random description in static
 * fields that every test shares. Most tests first create a request type as the admin through
 * HiddenGroupClient and then act on its id as a chosen user. Each client call returns an Either:
 * the right side holds the parsed response on success, and the left side holds the raw
 * ClientResponse, whose status, headers or error map are then checked. Request types pile up in
 * the one project for the whole class run, so only getAll_onlyReturnHiddens depends on counting
 * them.
 */
package it.com.tormevex.servicedesk.rest.requesttype.group;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Iterables;
import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.client.RequestTypeClientScalaImpl;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.group.HiddenGroupClient;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeErrorResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeUpdateRequest;
import it.com.tormevex.servicedesk.client.requesttype.field.PresetFieldValueRequest;
import it.com.tormevex.servicedesk.client.requesttype.field.PresetFieldValueResponse;
import it.com.tormevex.servicedesk.client.requesttype.field.RequestTypeFieldClient;
import it.com.tormevex.servicedesk.client.requesttype.field.RequestTypeFieldResponse;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Tests for operations on hidden request type group
 */
public class HiddenRequestTypeGroupTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Position value sent with every create and update request, so all request types built here
     * share the same order.
     */
    private static final int ORDER = 1;
    /**
     * HTTP status codes compared with ClientResponse.getStatus() on the left side of a result: 403
     * for agent and anonymous writes and anonymous reads, 400 for validation errors, 401 for the
     * separate admin user, 404 for an absent id and 302 for the customer portal redirect.
     */
    private static final int FORBIDDEN = 403;
    private static final int BAD_REQUEST = 400;
    private static final int UNAUTHORISED = 401;
    private static final int NOT_FOUND = 404;
    private static final int FOUND_REDIRECT = 302;
    /**
     * Icon id placed in create and update requests that the tests expect to be rejected with a
     * requestTypeIcon error and status 400.
     */
    private static final long INVALID_ID = 9999999999999999L;
    /**
     * Request type id used in a lookup that is expected to fail with 404.
     */
    private static final int INVALID_REQUEST_TYPE_ID = 999999;
    /**
     * Longest name the tests expect the server to accept: the shared name is exactly 255 letters,
     * and nameCannotExceedFourRufflins sends 256 letters to get a 400.
     */
    private static final int MAX_NAME_LENGTH = 255;
    /**
     * Exclusive bound for Random.nextInt, so every random description has 0 to 999 letters and can
     * be empty.
     */
    private static final int UPPER_DESCRIPTION_LENGTH_BOUND = 1000;

    /**
     * The three static users are passed to the test data setup in setUp, so they exist with their
     * roles in the generated project.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();
    /**
     * Instance field that is not in the setUp user list; only
     * cannotCreateHiddenRequestTypeAsJiraAdmin uses it, and that test expects 401.
     */
    private final UserWithRoles JIRA_ADMIN_USER = UserWithRoles.jiraAdminUser();

    /**
     * Static client and fixture state filled once by setUp and read by every test. Before any
     * call, each request picks its identity with asUser or asAnonymous.
     */
    private static HiddenGroupClient hiddenGroupClient;
    /**
     * The generated project: all requests target its project id, and issue type ids come from its
     * first issue type response.
     */
    private static ProjectResponse project;
    private static RequestTypeClientScalaImpl requestTypeClient;
    /**
     * First system icon, used on every create; newAvatarBean is the second one and is sent on
     * updates, so an icon change shows in the response.
     */
    private static AvatarBean avatarBean;
    private static AvatarBean newAvatarBean;
    /**
     * Shared random name of MAX_NAME_LENGTH letters reused by most creates; this works across
     * tests because canCreateRequestTypesWithDuplicateNames shows duplicate names are accepted.
     */
    private static String name;
    private static String description;
    /**
     * Field client authenticated as the admin, used to list visible fields and to set preset field
     * values.
     */
    private static RequestTypeFieldClient requestTypeFieldClient;

    /**
     * Runs once before any test; until it finishes, every static field above is null. Order inside
     * matters: the project must exist before its id is used to fetch icons.
     */
    @BeforeClass
    public static void setUp()
    {
        // A random 10-character key gives this class run a fresh project, and the same key then
        // finds that project in the setup response.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);
        // The base setup ties the three users to the new project; buildData turns it into the
        // model the backdoor accepts.
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();
        // Creates the project and users on the server through the test backdoor before any REST
        // call below needs them.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);

        requestTypeClient = backdoor.requestTypeClientScala();
        // Logs the request type client in with the admin user's credentials.
        requestTypeClient.rest().as(ADMIN_USER.getUsername(), ADMIN_USER.getPassword());

        // The field client is bound to the admin user here, so tests can call getVisible without
        // choosing a user again.
        requestTypeFieldClient = new RequestTypeFieldClient(getBaseUrl()).asUser(ADMIN_USER);

        //get provided avatarBeans
        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(getBaseUrl(), "").asAdmin());
        // The icons client runs as admin over a RestClient with an empty second argument.
        // right().get() throws if the call came back on the left, which stops setup, and the
        // system list needs at least two entries because indexes 0 and 1 are read.
        List<AvatarBean> systemIcons = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get().getSystem();
        avatarBean = systemIcons.get(0);
        newAvatarBean = systemIcons.get(1);

        // Built without a user; each test call chooses admin, agent, customer or anonymous before
        // the request.
        hiddenGroupClient = new HiddenGroupClient(getBaseUrl());
        // Example: with MAX_NAME_LENGTH at 255, randomAlphabetic returns a string of exactly 255
        // letters.
        name = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH);
        // nextInt(1000) yields 0 to 999, so the description length varies per run; a value of 0
        // gives an empty description.
        description = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
    }

    /**
     * Creating as the admin returns the new request type with the sent name, description, issue
     * type, icon and project id, and no groups, which marks it as hidden.
     */
    @Test
    public void canCreateHiddenRequestTypeAsAdmin()
    {
        // The issue type id comes back as a String and is parsed to long for the builder; later
        // asserts turn it back into text with issueTypeId + "" to compare with the response's
        // string id.
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        // Left carries the raw ClientResponse if the server rejects the call; right carries the
        // parsed RequestTypeResponse.
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        // get() on the right projection throws if the create failed, so a rejected create ends the
        // test with an exception instead of an assertion message.
        RequestTypeResponse response = clientResult.right().get();
        Assert.assertEquals(response.getName(), name);
        Assert.assertEquals(response.getDescription(), description);
        Assert.assertEquals(response.getIssueType().getId(), issueTypeId + "");
        Assert.assertEquals(response.getIcon(), avatarBean.getId());
        // The cast turns the project id into a primitive long so it compares by value with the
        // response's project id.
        Assert.assertEquals(response.getProjectId(), (long)project.getProjectId());
        Assert.assertTrue("A created hidden requestType should not have groups", response.getGroups().isEmpty());
    }

    /**
     * Sends the identical create request twice and expects both to succeed with the same name, so
     * the server does not enforce unique names in the hidden group.
     */
    @Test
    public void canCreateRequestTypesWithDuplicateNames()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> firstResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Assert.assertTrue("Unable to create request type.", firstResult.isRight());
        RequestTypeResponse firstResponse = firstResult.right().get();

        Either<ClientResponse, RequestTypeResponse> secondResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Assert.assertTrue("Unable to create request type with duplicate name", secondResult.isRight());
        RequestTypeResponse secondResponse = secondResult.right().get();

        Assert.assertEquals(firstResponse.getName(), secondResponse.getName());

    }

    /**
     * Creates a request type, then fetches it by the returned id as the admin and checks that
     * every stored field and the id match what was sent.
     */
    @Test
    public void canGetHiddenRequestTypeAsAdmin()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        // The id assigned by the server is the only link between the create and the following get.
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(ADMIN_USER).getHiddenRequestTypeById(project.getProjectId(), id);
        assertTrue("Could not get a request type by ID", requestTypeById.isRight());
        RequestTypeResponse requestTypeResponse = requestTypeById.right().get();
        Assert.assertEquals(requestTypeResponse.getName(), name);
        Assert.assertEquals(requestTypeResponse.getDescription(), description);
        Assert.assertEquals(requestTypeResponse.getIssueType().getId(), issueTypeId + "");
        Assert.assertEquals(requestTypeResponse.getIcon(), avatarBean.getId());
        Assert.assertEquals(requestTypeResponse.getProjectId(), (long)project.getProjectId());
        Assert.assertEquals("Request type should have same id as requested", requestTypeResponse.getId(), id);
    }

    /**
     * The create uses a fixed name; the update then sends a new random name and description and
     * the second icon, and the response must show those values.
     */
    @Test
    public void canUpdateHiddenRequestTypeAsAdmin()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name("canUpdateHiddenRequestTypeAsAdmin").description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertThat("Admin can create new Request Type", clientResult.isRight(), is(true));
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        String newName = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH);
        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        // The update request has no issue type, so the assert on the issue type below checks that
        // an update keeps the original issue type.
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder().name(newName).description(newDescription).icon(newAvatarBean.getId()).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(ADMIN_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);
        assertThat("Admin can update Request Type", updateEither.isRight(), is(true));
        RequestTypeResponse updateResponse = updateEither.right().get();
        Assert.assertEquals(updateResponse.getName(), newName);
        Assert.assertEquals(updateResponse.getDescription(), newDescription);
        Assert.assertEquals(updateResponse.getIssueType().getId(), issueTypeId + "");
        Assert.assertEquals(updateResponse.getIcon(), newAvatarBean.getId());
        Assert.assertEquals(updateResponse.getProjectId(), (long)project.getProjectId());

    }

    /**
     * An agent may read hidden request types but not create them; the create must fail on the left
     * with 403.
     */
    @Test
    public void cannotCreateHiddenRequestTypeAsAgent()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(AGENT_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        ClientResponse response = clientResult.left().get();
        Assert.assertEquals("Agent should not be able to create request types", response.getStatus(), FORBIDDEN);
    }

    /**
     * The admin creates the request type so a real id exists; a customer fetching it gets a
     * redirect to the customer portal rather than an error status.
     */
    @Test
    public void cannotGetHiddenRequestTypeAsCustomer()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(CUSTOMER_USER).getHiddenRequestTypeById(project.getProjectId(), id);
        assertTrue("Could get request type by ID as customer", requestTypeById.isLeft());

        final ClientResponse clientResponse = requestTypeById.left().get();
        assertPortalRedirect(clientResponse);
    }

    /**
     * Looks up an id that does not exist in the project and expects 404 on the left.
     */
    @Test
    public void cannotGetWithInvalidRequestTypeId()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(ADMIN_USER).getHiddenRequestTypeById(project.getProjectId(), INVALID_REQUEST_TYPE_ID);
        assertTrue("Could get a request type by invalid ID", requestTypeById.isLeft());
        Assert.assertEquals(requestTypeById.left().get().getStatus(), NOT_FOUND);
    }

    /**
     * Same lookup as the customer test, but an agent succeeds; only isRight is checked, not the
     * content.
     */
    @Test
    public void canGetHiddenRequestTypeAsAgent()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(AGENT_USER).getHiddenRequestTypeById(project.getProjectId(), id);
        assertTrue("Couldn't get request type by ID as agent", requestTypeById.isRight());
    }

    /**
     * Without login the lookup fails with 403, not with the portal redirect that customers get.
     */
    @Test
    public void cannotGetHiddenRequestTypeAsAnonymous()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asAnonymous().getHiddenRequestTypeById(project.getProjectId(), id);
        assertTrue("Could get request type by ID as agent", requestTypeById.isLeft());
        Assert.assertEquals(requestTypeById.left().get().getStatus(), FORBIDDEN);

    }

    /**
     * The admin creates the request type, then the agent sends a valid update with new name,
     * description and icon; it must be refused with 403.
     */
    @Test
    public void cannotUpdateHiddenRequestTypeAsAgent()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue("Couldn't create new request type", clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        String newName = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH);
        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder().name(newName).description(newDescription).icon(newAvatarBean.getId()).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(AGENT_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);
        assertTrue("Could update request type as agent", updateEither.isLeft());
        Assert.assertEquals(updateEither.left().get().getStatus(), FORBIDDEN);
    }

    /**
     * The admin user built for this test is not in the project setup; creating as that user must
     * fail on the left with 401.
     */
    @Test
    public void cannotCreateHiddenRequestTypeAsJiraAdmin()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(JIRA_ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        ClientResponse response = clientResult.left().get();
        Assert.assertEquals("Jira admin user should not be able to create request types", response.getStatus(), UNAUTHORISED);
    }

    /**
     * The builder is given no name, so the server must return 400 with an error map that has a
     * "name" key.
     */
    @Test
    public void cannotCreateRequestTypeWithoutName()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        ClientResponse clientResponse = clientResult.left().get();
        // getEntity reads the error body into RequestTypeErrorResponse, whose map is keyed by the
        // field that failed.
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();
        assertTrue(errors.containsKey("name"));
        Assert.assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }


    /**
     * A 256-letter name is one over MAX_NAME_LENGTH and must be refused with 400 and a "name"
     * error; this request sets no description.
     */
    @Test
    public void nameCannotExceedFourRufflins()
    {
        String tooLongName = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH + 1);
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(tooLongName).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue("Could create request type with name longer than 255 characters", clientResult.isLeft());
        ClientResponse clientResponse = clientResult.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();
        assertTrue(errors.containsKey("name"));
        Assert.assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    @Test
    public void cannotCreateRequestTypeWithIncorrectIssueType()
    {
        // Integer.MAX_VALUE is used as an issue type id the tests expect to be rejected, and the
        // error must sit under the "issueType" key.
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(Integer.MAX_VALUE).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        ClientResponse clientResponse = clientResult.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();
        assertTrue(errors.containsKey("issueType"));
        Assert.assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    @Test
    public void cannotCreateRequestTypeWithIncorrectIconID()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        // Only the icon id is bad here, so the error map must name "requestTypeIcon".
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(INVALID_ID).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        ClientResponse clientResponse = clientResult.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();
        assertTrue(errors.containsKey("requestTypeIcon"));
        Assert.assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * Creates a valid request type, then updates it with a name of one space; the server must
     * treat that as missing and return 400 with a "name" error.
     */
    @Test
    public void cannotUpdateRequestTypeWithoutName()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue("Couldn't create new request type", clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();
        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        // The name is a single space rather than absent, so the check covers blank names as well
        // as missing ones.
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder().name(" ").description(newDescription).icon(newAvatarBean.getId()).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(ADMIN_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);
        assertTrue("Update succeeded with empty name", updateEither.isLeft());
        ClientResponse clientResponse = updateEither.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();
        assertTrue(errors.containsKey("name"));
        Assert.assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * Creates a request type, then updates it keeping the same name and only changing the icon to
     * INVALID_ID, so the 400 can only come from the icon.
     */
    @Test
    public void cannotUpdateRequestTypeWithIncorrectIconID()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        String requestTypeName = "cannotUpdateRequestTypeWithIncorrectIconID";
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(requestTypeName).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();

        // The create result is not checked with isRight; if it failed, right().get() below throws.
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();
        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder().name(requestTypeName).description(newDescription).icon(INVALID_ID).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(ADMIN_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);
        assertTrue("Update succeeded with empty name", updateEither.isLeft());
        ClientResponse clientResponse = updateEither.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();
        assertTrue(errors.containsKey("requestTypeIcon"));
        Assert.assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * A new hidden request type exposes exactly one visible field, and that field's name is
     * Summary.
     */
    @Test
    public void hiddenRequestTypeHasFields()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        assertTrue(clientResult.isRight());

        RequestTypeResponse response = clientResult.right().get();

        // Looks up visible fields by the request type id alone, through the admin-bound field
        // client from setUp.
        Either<ClientResponse, List<RequestTypeFieldResponse>> fieldsEither = requestTypeFieldClient.getVisible(response.getId());
        List<RequestTypeFieldResponse> fields = fieldsEither.right().get();
        assertTrue("only one field is required", fields.size() == 1);
        assertTrue("The summary field is required", fields.get(0).getJiraName().equals("Summary"));
    }

    /**
     * The create result is ignored; it is there so the project has at least one hidden request
     * type before the admin lists them.
     */
    @Test
    public void admin_can_getAll()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name)
                .description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        final Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(ADMIN_USER).getAllHiddenRequestTypes(project.getProjectId());
        assertTrue("should be able to fetch all hidden requestTypes", responseListEither.isRight());
    }

    /**
     * Same setup as the admin listing test, but the list is fetched as the agent and must also
     * succeed.
     */
    @Test
    public void agent_can_getAll()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name)
                .description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        final Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(AGENT_USER).getAllHiddenRequestTypes(project.getProjectId());
        assertTrue("should be able to fetch all hidden requestTypes", responseListEither.isRight());
    }

    /**
     * A customer listing hidden request types is refused with the same portal redirect as a
     * customer get or delete.
     */
    @Test
    public void customer_cannot_getAll()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name)
                .description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        final Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(CUSTOMER_USER).getAllHiddenRequestTypes(project.getProjectId());
        assertTrue("customer should not be able to fetch all hidden requestTypes", responseListEither.isLeft());
        assertPortalRedirect(responseListEither.left().get());

    }

    /**
     * Anonymous listing fails with 403; the status is compared with == because getStatus returns
     * an int.
     */
    @Test
    public void anonymous_cannot_getAll()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name)
                .description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        final Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asAnonymous().getAllHiddenRequestTypes(project.getProjectId());
        assertTrue("anonymous should not be able to fetch all hidden requestTypes", responseListEither.isLeft());
        assertTrue(responseListEither.left().get().getStatus() == FORBIDDEN);

    }

    /**
     * Counts the hidden request types before and after one create; the list must grow by exactly
     * one. This holds only if no other request type is added to the project between the two
     * listings.
     */
    @Test
    public void getAll_onlyReturnHiddens()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        final Either<ClientResponse, List<RequestTypeResponse>> initialResponse = hiddenGroupClient.asUser(ADMIN_USER).getAllHiddenRequestTypes(project.getProjectId());
        int existingHiddenRequestTypes = initialResponse.right().get().size();

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name)
                .description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        final Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(ADMIN_USER).getAllHiddenRequestTypes(project.getProjectId());

        assertThat("should be able to fetch all hidden requestTypes", responseListEither.isRight(), is(true));

        List<RequestTypeResponse> hiddenRequestTypes = responseListEither.right().get();
        assertThat("There should only be one additional hidden requestType", hiddenRequestTypes, hasSize(existingHiddenRequestTypes + 1));
        // Checks only the first listed entry for an empty groups list, as the sign that the
        // listing returns hidden request types.
        assertThat("Hidden requestType should not have groups", hiddenRequestTypes.get(0).getGroups(), is(empty()));


    }

    /**
     * Fetching a created request type by id returns it with an empty groups list, the same rule
     * the create response follows.
     */
    @Test
    public void get_HiddenRequestTypeHasNoGroups()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> responseEither = hiddenGroupClient.asUser(ADMIN_USER).getHiddenRequestTypeById(project.getProjectId(), id);
        RequestTypeResponse hiddenRequestType = responseEither.right().get();

        assertTrue("Hidden requestType should not have groups", hiddenRequestType.getGroups().isEmpty());

    }

    /**
     * Deleting as the admin succeeds, and the right side holds the removed request type with the
     * data it was created with.
     */
    @Test
    public void canDeleteHiddenRequestType_admin()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(ADMIN_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("admin should be able to delete a requestType", deleteEither.isRight());
        RequestTypeResponse response = deleteEither.right().get();
        Assert.assertEquals(response.getName(), name);
        Assert.assertEquals(response.getDescription(), description);
        Assert.assertEquals(response.getIssueType().getId(), issueTypeId + "");
        Assert.assertEquals(response.getIcon(), avatarBean.getId());
        Assert.assertEquals(response.getProjectId(), (long)project.getProjectId());
    }

    /**
     * Sets a preset value on the request type's first visible field before deleting it, so the
     * delete must also succeed when preset field values exist.
     */
    @Test
    public void deleteRequestTypeWillDeletePresetFieldValues()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, List<RequestTypeFieldResponse>> fieldsEither = requestTypeFieldClient.getVisible(id);
        List<RequestTypeFieldResponse> fields = fieldsEither.right().get();
        RequestTypeFieldResponse field = fields.get(0);

        // The preset request maps the key "0" to a list holding the field's name and the value
        // "Banana".
        Map<String, List<String>> values = new HashMap<String, List<String>>();
        values.put("0", Lists.newArrayList(field.getJiraName(), "Banana"));
        PresetFieldValueRequest presetFieldValue = new PresetFieldValueRequest(values);
        // Preset values are set as the admin for this request type id and field id; the call must
        // succeed before the delete.
        Either<ClientResponse, java.util.List<PresetFieldValueResponse>> presetFieldResult = requestTypeFieldClient.asUser(ADMIN_USER).setPresetValues(id, field.getId(), presetFieldValue);
        assertTrue("cannot set default value for field", presetFieldResult.isRight());


        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(ADMIN_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("admin should be able to delete a requestType", deleteEither.isRight());
        RequestTypeResponse response = deleteEither.right().get();
        Assert.assertEquals(response.getName(), name);
        Assert.assertEquals(response.getDescription(), description);
        Assert.assertEquals(response.getIssueType().getId(), issueTypeId + "");
        Assert.assertEquals(response.getIcon(), avatarBean.getId());
        Assert.assertEquals(response.getProjectId(), (long)project.getProjectId());
    }

    /**
     * An agent deleting a request type created by the admin is refused with 403.
     */
    @Test
    public void cannotDeleteHiddenRequestType_agent()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name(name).description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(AGENT_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("agent should not be able to delete a requestType", deleteEither.isLeft());
        assertEquals(FORBIDDEN, deleteEither.left().get().getStatus());
    }

    /**
     * A customer delete is refused with the portal redirect; the fixed name only makes this
     * request type easy to tell apart from the others.
     */
    @Test
    public void cannotDeleteHiddenRequestType_customer()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name("cannotDeleteHiddenRequestType_customer").description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(CUSTOMER_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("customer should not be able to delete a requestType", deleteEither.isLeft());
        assertPortalRedirect(deleteEither.left().get());
    }

    /**
     * Anonymous delete is refused with 403, like anonymous reads and listings.
     */
    @Test
    public void cannotDeleteHiddenRequestType_anonymous()
    {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder().name("cannotDeleteHiddenRequestType_anonymous").description(description).icon(avatarBean.getId()).issueTypeId(issueTypeId).order(ORDER).build();
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asAnonymous().deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("anonymous should not be able to delete a requestType", deleteEither.isLeft());
        assertEquals(FORBIDDEN, deleteEither.left().get().getStatus());
    }

    /**
     * Static because setUp calls it before any instance exists; returns the server base URL as a
     * string for building clients.
     */
    private static String getBaseUrl()
    {
        return environmentData().getBaseUrl().toExternalForm();
    }

    /**
     * Checks for a 302 whose Location header ends with the customer portals path. If the header is
     * missing, getOrDefault supplies an empty list, Iterables.first gives an empty Option, and the
     * isDefined check fails cleanly instead of throwing.
     */
    private void assertPortalRedirect(ClientResponse clientResponse)
    {
        assertEquals(FOUND_REDIRECT, clientResponse.getStatus());
        // Only the first value of the location header is inspected; any further values are
        // ignored.
        final Option<String> location = Iterables.first(clientResponse.getHeaders().getOrDefault("location", Collections.<String>emptyList()));
        assertThat(location.isDefined(), is(true));
        assertThat(location.get(), endsWith("/servicedesk/customer/portals"));
    }
}
