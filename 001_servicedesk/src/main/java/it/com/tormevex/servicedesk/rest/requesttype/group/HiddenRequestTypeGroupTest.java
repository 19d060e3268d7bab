/*
 * Integration tests that drive the hidden request-type REST endpoints through HiddenGroupClient
 * against a running instance, covering create, fetch by id, fetch all, update and delete, and
 * which roles may use each. setUp builds one project, picks two system icons and makes a random
 * name and description once; every test reads them. Each test first creates its own request type
 * as the admin, then exercises it as some user, so no test relies on another having run first,
 * though all of them add request types to the same shared project. Client calls return an Either:
 * tests read the right side as the parsed body and the left side as the raw ClientResponse, then
 * check status codes, error maps or the redirect header.
 */
package it.com.tormevex.servicedesk.rest.requesttype.group;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Iterables;
import io.atlassian.fugue.Option;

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
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.Matchers.empty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The base class supplies the backdoor and environmentData used in setUp and getBaseUrl; every
 * test here assumes setUp has completed, because each one reads the static project and icon fields
 * it fills.
 */
public class HiddenRequestTypeGroupTest extends BaseServiceDeskIntegrationTest {

    /**
     * Passed as the order in every create and update request, so all request types created here
     * share position 1 and no test asserts anything about ordering.
     */
    private static final int ORDER = 1;
    /**
     * Statuses compared with ClientResponse.getStatus() on left results: 403 for agents and
     * anonymous callers who are refused, 400 for validation errors, 401 for the Jira admin create,
     * 404 for an unknown id and 302 for customers sent to the portal.
     */
    private static final int FORBIDDEN = 403;
    private static final int BAD_REQUEST = 400;
    private static final int UNAUTHORISED = 401;
    private static final int NOT_FOUND = 404;
    private static final int FOUND_REDIRECT = 302;
    /**
     * Used as the icon id in create and update requests that are expected to fail with a
     * requestTypeIcon error; it is a long because the builders' icon takes the same type as
     * AvatarBean ids.
     */
    private static final long INVALID_ID = 9999999999999999L;
    /**
     * An int because getHiddenRequestTypeById takes the same int that RequestTypeResponse.getId()
     * returns; the test using it expects 404, so it must not match any request type in the
     * project.
     */
    private static final int INVALID_REQUEST_TYPE_ID = 999999;

    /**
     * The longest name the tests treat as valid: setUp and the update tests generate names of
     * exactly 255 letters, and nameCannotExceedFourRufflins uses 255 + 1 = 256 to trigger the name
     * error.
     */
    private static final int MAX_NAME_LENGTH = 255;
    /**
     * Exclusive bound for Random.nextInt, so generated descriptions are 0 to 999 letters long;
     * when nextInt returns 0, randomAlphabetic gives an empty description, which the create and
     * update assertions must then accept.
     */
    private static final int UPPER_DESCRIPTION_LENGTH_BOUND = 1000;

    /**
     * The three static users are passed to setupTestData in setUp, which creates them with their
     * roles in the test project before any test runs.
     */
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();
    /**
     * Unlike the static users it is not in the list passed to setupTestData, and only
     * cannotCreateHiddenRequestTypeAsJiraAdmin uses it.
     */
    private final UserWithRoles JIRA_ADMIN_USER = UserWithRoles.jiraAdminUser();

    /**
     * Set once in setUp and shared by all tests; each call chains asUser or asAnonymous first to
     * choose the identity for that request.
     */
    private static HiddenGroupClient hiddenGroupClient;
    /**
     * The project created by setUp; every request type in these tests lives in it, and its first
     * issue type is the one each create request uses.
     */
    private static ProjectResponse project;
    /**
     * First system icon, used in every create request so responses can be checked against its id.
     */
    private static AvatarBean avatarBean;
    /**
     * Second system icon, used only in update requests so that a successful update shows a changed
     * icon; setUp fails with an index error if the project offers fewer than two system icons.
     */
    private static AvatarBean newAvatarBean;
    /**
     * One random 255-letter name shared by most tests, so the project ends up holding many request
     * types with the same name; this only works because duplicate names are accepted, as
     * canCreateRequestTypesWithDuplicateNames checks.
     */
    private static String name;
    private static String description;

    /**
     * Bound to the admin in setUp and used to read a request type's visible fields and to set
     * preset field values.
     */
    private static RequestTypeFieldClient requestTypeFieldClient;

    /**
     * Runs once before all tests; the steps must go in this order, since icons are fetched by the
     * project id that only exists after setupTestData returns.
     */
    @BeforeClass
    public static void setUp() {
        // A ten-letter random key keeps this run's project apart from projects left in the
        // instance by earlier runs.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);

        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users).buildData();

        // The backdoor creates the project and the listed users in one call; the project is then
        // looked up in the result by the same key.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);

        requestTypeFieldClient = new RequestTypeFieldClient(getBaseUrl()).asUser(ADMIN_USER);

        // Icons are fetched with a RestClient logged in as admin rather than through ADMIN_USER;
        // right().get() makes setUp throw if the icon call returns a left result.
        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(getBaseUrl(), "").asAdmin());
        List<AvatarBean> systemIcons = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get().getSystem();
        avatarBean = systemIcons.get(0);
        newAvatarBean = systemIcons.get(1);

        hiddenGroupClient = new HiddenGroupClient(getBaseUrl());

        // The description length is drawn once here, so every test that uses the shared
        // description sends the same text.
        name = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH);
        description = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
    }

    /**
     * Checks that a create echoes back every field it was given and that the new request type has
     * no groups, the property the tests use to tell hidden request types apart.
     */
    @Test
    public void canCreateHiddenRequestTypeAsAdmin() {
        // Issue type ids come back as strings, so they are parsed to long for the builder; the
        // assertions later turn them back with issueTypeId + "", for example 10001 becomes
        // "10001", to compare against the response's string id.
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        // right().get() throws if the create failed, which fails the test before the field
        // assertions run.
        RequestTypeResponse response = clientResult.right().get();

        assertEquals(response.getName(), name);
        assertEquals(response.getDescription(), description);
        assertEquals(response.getIssueType().getId(), issueTypeId + "");
        assertEquals(response.getIcon(), avatarBean.getId());
        assertEquals(response.getProjectId(), project.getProjectId().longValue());
        assertTrue("A created hidden requestType should not have groups", response.getGroups().isEmpty());
    }

    /**
     * Sends the same request twice; both must succeed and return the same name, showing that names
     * are not required to be unique.
     */
    @Test
    public void canCreateRequestTypesWithDuplicateNames() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> firstResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Assert.assertTrue("Unable to create request type.", firstResult.isRight());
        RequestTypeResponse firstResponse = firstResult.right().get();

        Either<ClientResponse, RequestTypeResponse> secondResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Assert.assertTrue("Unable to create request type with duplicate name", secondResult.isRight());
        RequestTypeResponse secondResponse = secondResult.right().get();

        assertEquals(firstResponse.getName(), secondResponse.getName());
    }

    /**
     * Round trip: creates a request type, fetches it by the id the create returned, and checks the
     * fetched copy matches both the request and that id.
     */
    @Test
    public void canGetHiddenRequestTypeAsAdmin() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(ADMIN_USER).getHiddenRequestTypeById(project.getProjectId(), id);

        Assert.assertTrue("Could not get a request type by ID", requestTypeById.isRight());
        RequestTypeResponse requestTypeResponse = requestTypeById.right().get();

        assertEquals(requestTypeResponse.getName(), name);
        assertEquals(requestTypeResponse.getDescription(), description);
        assertEquals(requestTypeResponse.getIssueType().getId(), issueTypeId + "");
        assertEquals(requestTypeResponse.getIcon(), avatarBean.getId());
        assertEquals(requestTypeResponse.getProjectId(), project.getProjectId().longValue());
        assertEquals("Request type should have same id as requested", requestTypeResponse.getId(), id);
    }

    /**
     * The created name is a fixed literal and the update uses a fresh random 255-letter name, so
     * the name assertion can only pass if the update really changed it.
     */
    @Test
    public void canUpdateHiddenRequestTypeAsAdmin() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name("canUpdateHiddenRequestTypeAsAdmin")
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        assertThat("Admin can create new Request Type", clientResult.isRight(), is(true));
        RequestTypeResponse response = clientResult.right().get();

        int id = response.getId();

        String newName = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH);
        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        // The update request carries no issue type, and the assertions below expect the original
        // issue type to stay in place while name, description and icon change.
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(newName)
                .description(newDescription)
                .icon(newAvatarBean.getId())
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(ADMIN_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);

        assertThat("Admin can update Request Type", updateEither.isRight(), is(true));

        RequestTypeResponse updateResponse = updateEither.right().get();
        assertEquals(updateResponse.getName(), newName);
        assertEquals(updateResponse.getDescription(), newDescription);
        assertEquals(updateResponse.getIssueType().getId(), issueTypeId + "");
        assertEquals(updateResponse.getIcon(), newAvatarBean.getId());
        assertEquals(updateResponse.getProjectId(), project.getProjectId().longValue());
    }

    /**
     * The request is valid, so only the agent's role can cause the refusal; left().get() throws if
     * the create unexpectedly succeeded.
     */
    @Test
    public void cannotCreateHiddenRequestTypeAsAgent() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(AGENT_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        ClientResponse response = clientResult.left().get();

        assertEquals("Agent should not be able to create request types", response.getStatus(), FORBIDDEN);
    }

    /**
     * A customer is not given an error status here; assertPortalRedirect expects a 302 to the
     * customer portals page.
     */
    @Test
    public void cannotGetHiddenRequestTypeAsCustomer() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(CUSTOMER_USER).getHiddenRequestTypeById(project.getProjectId(), id);

        Assert.assertTrue("Could get request type by ID as customer", requestTypeById.isLeft());
        assertPortalRedirect(requestTypeById.left().get());
    }

    /**
     * The request type created here exists but is not the one looked up; the lookup uses
     * INVALID_REQUEST_TYPE_ID and must come back as 404.
     */
    @Test
    public void cannotGetWithInvalidRequestTypeId() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(ADMIN_USER).getHiddenRequestTypeById(project.getProjectId(), INVALID_REQUEST_TYPE_ID);

        Assert.assertTrue("Could get a request type by invalid ID", requestTypeById.isLeft());
        assertEquals(requestTypeById.left().get().getStatus(), NOT_FOUND);

    }

    /**
     * Agents may read hidden request types even though cannotCreateHiddenRequestTypeAsAgent and
     * cannotUpdateHiddenRequestTypeAsAgent show they cannot create or change them.
     */
    @Test
    public void canGetHiddenRequestTypeAsAgent() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asUser(AGENT_USER).getHiddenRequestTypeById(project.getProjectId(), id);

        Assert.assertTrue("Couldn't get request type by ID as agent", requestTypeById.isRight());
    }

    /**
     * An unauthenticated read is answered with 403, not with the portal redirect customers get.
     */
    @Test
    public void cannotGetHiddenRequestTypeAsAnonymous() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        Either<ClientResponse, RequestTypeResponse> requestTypeById = hiddenGroupClient.asAnonymous().getHiddenRequestTypeById(project.getProjectId(), id);

        Assert.assertTrue("Could get request type by ID as agent", requestTypeById.isLeft());
        assertEquals(requestTypeById.left().get().getStatus(), FORBIDDEN);
    }

    /**
     * The update payload is valid and the request type exists, so the 403 can only come from the
     * agent's role.
     */
    @Test
    public void cannotUpdateHiddenRequestTypeAsAgent() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue("Couldn't create new request type", clientResult.isRight());

        RequestTypeResponse response = clientResult.right().get();

        int id = response.getId();

        String newName = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH);
        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(newName)
                .description(newDescription)
                .icon(newAvatarBean.getId())
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(AGENT_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);

        Assert.assertTrue("Could update request type as agent", updateEither.isLeft());

        assertEquals(updateEither.left().get().getStatus(), FORBIDDEN);
    }

    /**
     * The Jira admin is refused with 401, unlike the 403 agents get for the same request.
     */
    @Test
    public void cannotCreateHiddenRequestTypeAsJiraAdmin() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(JIRA_ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        ClientResponse response = clientResult.left().get();

        assertEquals("Jira admin user should not be able to create request types", response.getStatus(), UNAUTHORISED);
    }


    /**
     * The builder is given no name; the server must answer 400 with an error map, parsed from the
     * body by getEntity, that has a "name" key.
     */
    @Test
    public void cannotCreateRequestTypeWithoutName() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        ClientResponse clientResponse = clientResult.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();

        assertTrue(errors.containsKey("name"));
        assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * 256 letters is one past MAX_NAME_LENGTH; the request also omits the description, but only
     * the "name" key is asserted, so other error keys do not affect the result.
     */
    @Test
    public void nameCannotExceedFourRufflins() {
        String tooLongName = RandomStringUtils.randomAlphabetic(MAX_NAME_LENGTH + 1);
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(tooLongName)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue("Could create request type with name longer than 255 characters", clientResult.isLeft());

        ClientResponse clientResponse = clientResult.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();

        assertTrue(errors.containsKey("name"));
        assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * Integer.MAX_VALUE widened to long is used as an issue type id that the project does not
     * have; the error map must name "issueType".
     */
    @Test
    public void cannotCreateRequestTypeWithIncorrectIssueType() {
        long issueTypeId = Integer.MAX_VALUE;
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        ClientResponse clientResponse = clientResult.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();

        assertTrue(errors.containsKey("issueType"));
        assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * Everything except the icon is valid, so the 400 must come from the icon check and be
     * reported under "requestTypeIcon".
     */
    @Test
    public void cannotCreateRequestTypeWithIncorrectIconID() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        long iconId = INVALID_ID;
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(iconId)
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        ClientResponse clientResponse = clientResult.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();

        assertTrue(errors.containsKey("requestTypeIcon"));
        assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * The new name is a single space, so this checks that a blank name is rejected under "name"
     * just as a missing one is on create.
     */
    @Test
    public void cannotUpdateRequestTypeWithoutName() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue("Couldn't create new request type", clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();

        int id = response.getId();

        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(" ")
                .description(newDescription)
                .icon(newAvatarBean.getId())
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(ADMIN_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);

        assertTrue("Update succeeded with empty name", updateEither.isLeft());

        ClientResponse clientResponse = updateEither.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();

        assertTrue(errors.containsKey("name"));
        assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * The update keeps the same valid name and changes only the icon to INVALID_ID, so the only
     * error expected is under "requestTypeIcon".
     */
    @Test
    public void cannotUpdateRequestTypeWithIncorrectIconID() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        String requestTypeName = "cannotUpdateRequestTypeWithIncorrectIconID";
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(requestTypeName)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        RequestTypeResponse response = clientResult.right().get();
        int id = response.getId();

        String newDescription = RandomStringUtils.randomAlphabetic(new Random().nextInt(UPPER_DESCRIPTION_LENGTH_BOUND));
        RequestTypeUpdateRequest updateRequest = new RequestTypeUpdateRequest.Builder()
                .name(requestTypeName)
                .description(newDescription)
                .icon(INVALID_ID)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> updateEither = hiddenGroupClient.asUser(ADMIN_USER).updateHiddenRequestTypeById(project.getProjectId(), id, updateRequest);

        assertTrue("Update succeeded with empty name", updateEither.isLeft());

        ClientResponse clientResponse = updateEither.left().get();
        RequestTypeErrorResponse errorResponse = clientResponse.getEntity(RequestTypeErrorResponse.class);
        Map<String, String> errors = errorResponse.getErrors();

        assertTrue(errors.containsKey("requestTypeIcon"));
        assertEquals(clientResponse.getStatus(), BAD_REQUEST);
    }

    /**
     * A freshly created hidden request type must expose exactly one visible field, the Summary
     * field; getVisible is keyed by request type id alone, with no project id.
     */
    @Test
    public void hiddenRequestTypeHasFields() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Assert.assertTrue(clientResult.isRight());
        RequestTypeResponse response = clientResult.right().get();

        Either<ClientResponse, List<RequestTypeFieldResponse>> fieldsEither = requestTypeFieldClient.getVisible(response.getId());
        List<RequestTypeFieldResponse> fields = fieldsEither.right().get();

        assertTrue("only one field is required", fields.size() == 1);
        assertTrue("The summary field is required", fields.get(0).getJiraName().equals("Summary"));
    }

    /**
     * The create result is ignored; only the success of the list call is asserted, not its
     * contents.
     */
    @Test
    public void admin_can_getAll() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(ADMIN_USER).getAllHiddenRequestTypes(project.getProjectId());

        assertTrue("should be able to fetch all hidden requestTypes", responseListEither.isRight());
    }

    /**
     * Same as the admin case but listed as the agent, who must also get a right result.
     */
    @Test
    public void agent_can_getAll() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(AGENT_USER).getAllHiddenRequestTypes(project.getProjectId());

        assertTrue("should be able to fetch all hidden requestTypes", responseListEither.isRight());
    }

    /**
     * Customers listing hidden request types get the same portal redirect as when they read one by
     * id.
     */
    @Test
    public void customer_cannot_getAll() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(CUSTOMER_USER).getAllHiddenRequestTypes(project.getProjectId());

        assertTrue("customer should not be able to fetch all hidden requestTypes", responseListEither.isLeft());
        assertPortalRedirect(responseListEither.left().get());
    }

    /**
     * This local FORBIDDEN has the same value as the class constant, so the check is the same 403
     * used elsewhere.
     */
    @Test
    public void anonymous_cannot_getAll() {
        final int FORBIDDEN = 403;

        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asAnonymous().getAllHiddenRequestTypes(project.getProjectId());

        assertTrue("anonymous should not be able to fetch all hidden requestTypes", responseListEither.isLeft());
        assertTrue(responseListEither.left().get().getStatus() == FORBIDDEN);
    }

    /**
     * Counts hidden request types before creating one and expects exactly one more afterwards, so
     * request types left by other tests do not matter; for example 12 before must become 13 after.
     * Anything else creating request types in this project at the same time would break the count.
     */
    @Test
    public void getAll_onlyReturnHiddens() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        Either<ClientResponse, List<RequestTypeResponse>> initialResponse = hiddenGroupClient.asUser(ADMIN_USER).getAllHiddenRequestTypes(project.getProjectId());
        final int existingHiddenRequestTypes = initialResponse.right().get().size();

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        Either<ClientResponse, List<RequestTypeResponse>> responseListEither = hiddenGroupClient.asUser(ADMIN_USER).getAllHiddenRequestTypes(project.getProjectId());
        assertThat("should be able to fetch all hidden requestTypes", responseListEither.isRight(), is(true));

        List<RequestTypeResponse> hiddenRequestTypes = responseListEither.right().get();
        assertThat("There should only be one additional hidden requestType", hiddenRequestTypes, Matchers.hasSize(existingHiddenRequestTypes + 1));
        // Only the first element is checked, which is enough only if every entry the endpoint
        // returns is a hidden one with no groups.
        assertThat("Hidden requestType should not have groups", hiddenRequestTypes.get(0).getGroups(),
                is(empty()));
    }

    /**
     * Unlike canCreateHiddenRequestTypeAsAdmin, which checks groups on the create response, this
     * checks them on a separate fetch by id.
     */
    @Test
    public void get_HiddenRequestTypeHasNoGroups() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> responseEither = hiddenGroupClient.asUser(ADMIN_USER).getHiddenRequestTypeById(project.getProjectId(), id);

        RequestTypeResponse hiddenRequestType = responseEither.right().get();
        assertTrue("Hidden requestType should not have groups", hiddenRequestType.getGroups().isEmpty());
    }

    /**
     * A successful delete returns the deleted request type in its body, which is checked field by
     * field against what was created.
     */
    @Test
    public void canDeleteHiddenRequestType_admin() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(ADMIN_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("admin should be able to delete a requestType", deleteEither.isRight());

        RequestTypeResponse response = deleteEither.right().get();

        assertEquals(response.getName(), name);
        assertEquals(response.getDescription(), description);
        assertEquals(response.getIssueType().getId(), issueTypeId + "");
        assertEquals(response.getIcon(), avatarBean.getId());
        assertEquals(response.getProjectId(), project.getProjectId().longValue());
    }

    /**
     * Attaches a preset value to the request type's only visible field and then deletes the
     * request type; the test passes when the delete still succeeds and returns the created fields,
     * and it does not read the preset values afterwards.
     */
    @Test
    public void deleteRequestTypeWillDeletePresetFieldValues() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        int id = clientResult.right().get().getId();

        // Relies on the one visible field shown by hiddenRequestTypeHasFields; fields.get(0) would
        // throw if there were none.
        Either<ClientResponse, List<RequestTypeFieldResponse>> fieldsEither = requestTypeFieldClient.getVisible(id);
        List<RequestTypeFieldResponse> fields = fieldsEither.right().get();

        //set a default value
        RequestTypeFieldResponse field = fields.get(0);
        // Payload in the shape PresetFieldValueRequest takes: key "0" mapped to the field's Jira
        // name followed by the value "Banana".
        Map<String, List<String>> values = new HashMap<>();
        values.put("0", Lists.newArrayList(field.getJiraName(), "Banana"));
        PresetFieldValueRequest presetFieldValue = new PresetFieldValueRequest(values);
        Either<ClientResponse, List<PresetFieldValueResponse>> presetFieldResult = requestTypeFieldClient.asUser(ADMIN_USER).setPresetValues(id, field.getId(), presetFieldValue);

        assertTrue("cannot set default value for field", presetFieldResult.isRight());

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(ADMIN_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("admin should be able to delete a requestType", deleteEither.isRight());

        RequestTypeResponse response = deleteEither.right().get();

        assertEquals(response.getName(), name);
        assertEquals(response.getDescription(), description);
        assertEquals(response.getIssueType().getId(), issueTypeId + "");
        assertEquals(response.getIcon(), avatarBean.getId());
        assertEquals(response.getProjectId(), project.getProjectId().longValue());
    }

    /**
     * The agent's delete must fail with 403; both sides are cast to long so assertEquals compares
     * two primitive longs.
     */
    @Test
    public void cannotDeleteHiddenRequestType_agent() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(AGENT_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("agent should not be able to delete a requestType", deleteEither.isLeft());
        assertEquals((long) FORBIDDEN, (long) deleteEither.left().get().getStatus());
    }

    /**
     * A fixed name is used here, and the customer's delete must end in the portal redirect rather
     * than a status error.
     */
    @Test
    public void cannotDeleteHiddenRequestType_customer() {
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name("cannotDeleteHiddenRequestType_customer")
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asUser(CUSTOMER_USER).deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("customer should not be able to delete a requestType", deleteEither.isLeft());
        assertPortalRedirect(deleteEither.left().get());
    }

    /**
     * Anonymous deletes are refused with 403, as anonymous reads are.
     */
    @Test
    public void cannotDeleteHiddenRequestType_anonymous() {
        final int FORBIDDEN = 403;

        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name("cannotDeleteHiddenRequestType_anonymous")
                .description(description)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(ORDER)
                .build();

        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        int id = clientResult.right().get().getId();

        Either<ClientResponse, RequestTypeResponse> deleteEither = hiddenGroupClient.asAnonymous().deleteHiddenRequestType(project.getProjectId(), id);
        assertTrue("anonymous should not be able to delete a requestType", deleteEither.isLeft());
        assertEquals((long) FORBIDDEN, (long) deleteEither.left().get().getStatus());
    }

    /**
     * Static so the static setUp can call it; toExternalForm turns the environment's base URL into
     * the string the clients take.
     */
    private static String getBaseUrl() {
        return environmentData().getBaseUrl().toExternalForm();
    }

    /**
     * Customers refused by these endpoints get a 302 whose Location ends with the customer portals
     * path; only the ending is checked, so the instance's base URL may vary.
     */
    private void assertPortalRedirect(ClientResponse clientResponse) {
        assertEquals(FOUND_REDIRECT, clientResponse.getStatus());
        // getOrDefault with an empty list means a missing header gives an empty Option rather than
        // a null, so the isDefined assertion fails with a plain assertion error instead of an
        // exception.
        final Option<String> location = Iterables.first(clientResponse.getHeaders().getOrDefault("location", Collections.emptyList()));
        assertThat(location.isDefined(), is(true));
        assertThat(location.get(), endsWith("/servicedesk/customer/portals"));
    }
}
