/*
 * Integration tests for a service desk project's customer portal REST models. They check four
 * things: that a hidden request type stays out of the portal list, how request types are ordered
 * within each group, which roles can preview a hidden type, and how the request list filters by
 * reporter. beforeClass builds one shared project with four users, a hidden request type, and
 * three groups that each hold three request types in a set order, and keeps them in static fields
 * that every test reads. Each test calls the server through clients acting as a chosen user or as
 * no user, and afterClass deletes the users.
 */
package it.com.tormevex.servicedesk.rest.customer;

import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.test.data.model.request.RequestType;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.webtest.client.RequestParticipantsClient;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayway.restassured.RestAssured;
import com.jayway.restassured.response.ValidatableResponse;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.customer.CustomerModelsClient;
import it.com.tormevex.servicedesk.client.customer.CustomerModelsResponse;
import it.com.tormevex.servicedesk.client.customer.PortalRequestTypeResponse;
import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.group.HiddenGroupClient;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.collection.IsIn;
import org.hamcrest.core.Is;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CustomerRestResourceTest extends BaseServiceDeskIntegrationTest
{
    // Wraps the whole class in a FeatureFlagRule for the customer-organisation group participants
    // flag. The test that turns this flag off must therefore restore it for the tests that run
    // after it.
    @ClassRule
    public static TestRule classRule = RuleChain.outerRule(new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(new FeatureFlag[] { SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS() })));

    // The two customer users have separate roles in the participant test: CUSTOMER_REPORTER raises
    // its own request and is also added as a participant on a request that CUSTOMER_USER raised.
    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles CUSTOMER_REPORTER = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    // Passed as the order of the hidden request type when it is created.
    private static final int HIDDEN_REQUEST_TYPE_ORDER = 1;
    // Reporter filter value for the all-requests model, used alongside the "open" status filter.
    private static final String REPORTER_ALL = "all";
    private static final String OPEN_STATUS = "open";
    private static final String HIDDEN_REQUEST_TYPE_NAME = "The Hidden One";
    private static final String HIDDEN_REQUEST_TYPE_DESC = "I'm invisible";
    private static final String GROUP_NAME_1 = "group1";
    private static final String GROUP_NAME_2 = "group2";
    private static final String GROUP_NAME_3 = "group3";
    private static final String REQUESTTYPE_NAME_1 = "requesttype1";
    private static final String REQUESTTYPE_NAME_2 = "requesttype2";
    private static final String REQUESTTYPE_NAME_3 = "requesttype3";

    // Static results of the one-time setup, shared by all tests: the ordering test reads the ids
    // of these request types and groups, and the preview tests read the hidden type's id.
    private static RequestTypeResponse requestTypeResponse1;
    private static RequestTypeResponse requestTypeResponse2;
    private static RequestTypeResponse requestTypeResponse3;

    private static GroupResponse groupResponse1;
    private static GroupResponse groupResponse2;
    private static GroupResponse groupResponse3;

    private static ProjectResponse project;
    private static RequestTypeResponse hiddenRequestTypeResponse;
    private static HiddenGroupClient hiddenGroupClient;
    private static GroupClient groupClient;

    // These are instance fields, so each test instance gets its own clients; setUp logs the
    // participants client in as admin before every test.
    private CustomerRequestClient customerRequestClient = backdoor.customerRequestClient();
    private RequestParticipantsClient requestParticipantsClient = new RequestParticipantsClient(environmentData());
    private DarkFeaturesControl darkFeaturesControl = backdoor.darkFeatures();

    @BeforeClass
    public static void beforeClass()
    {
        // A random 10-character project key gives each run a project of its own; the same key is
        // used to pull that project back out of the setup response.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, CUSTOMER_REPORTER, AGENT_USER);
        IntegrationTestSetup testSetup = IntegrationTestSetupGenerator
                .baseTestSetup(projectKey, users)
                .buildData();
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        // Must be assigned before the two helpers below, because both read the project's id,
        // portal key and issue types.
        project = setupData.project(projectKey);
        backdoor.systemIconsReloadBackdoorClient().asUser(ADMIN_USER);
        backdoor.systemIconsReloadBackdoorClient().reload();

        // Both group clients must exist before the helpers run: createAHiddenRequestType uses
        // hiddenGroupClient, and setupGroupsAndRequestTypes uses groupClient.
        hiddenGroupClient = new HiddenGroupClient(getBaseUrl());
        groupClient = new GroupClient(getBaseUrl());
        createAHiddenRequestType();

        setupGroupsAndRequestTypes();
    }

    @Before
    public void setUp()
    {
        requestParticipantsClient.asUser(ADMIN_USER);
    }

    @AfterClass
    public static void afterClass()
    {
        // Removes the four users created by the setup data.
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(AGENT_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_REPORTER.getUsername());
    }

    @Test
    public void hideRequestTypeWithoutGroupsFromPortal()
    {
        // Requests only the "reqTypes" part of the portal model, as admin, then collects the ids
        // of the listed request types. The test passes only if the hidden type's id is absent,
        // even for an administrator.
        CustomerModelsResponse modelsResponse = CustomerModelsClient.asUser(ADMIN_USER)
                .getPortalModel(project.getPortalId(), Lists.newArrayList("reqTypes"))
                .as(CustomerModelsResponse.class);

        List<Integer> requestTypeIds = modelsResponse.getPortal().getReqTypes().stream()
                .map(PortalRequestTypeResponse::getId)
                .collect(Collectors.toList());
        Assert.assertFalse(requestTypeIds.contains(hiddenRequestTypeResponse.getId()));
    }

    @Test
    public void requestTypeShouldBeShownInCorrectOrderInCustomerPortal()
    {
        // Asks for the "orderMapping" part of the portal model as a customer. The expected map
        // follows the moves made in setupGroupsAndRequestTypes.
        CustomerModelsResponse modelsResponse = CustomerModelsClient.asUser(CUSTOMER_USER)
                .getPortalModel(project.getPortalId(), Lists.newArrayList("orderMapping"))
                .as(CustomerModelsResponse.class);

        // Expect the order is
        // Group 1 : Request type 1, request type 3, request type 2
        // Group 2 : Request type 1, request type 2, request type 3
        // Group 3 : Request type 3, request type 1, request type 2
        Map<Integer, List<Integer>> expectedResult = new HashMap<>();
        expectedResult.put(groupResponse1.getId(),
                Lists.newArrayList(requestTypeResponse1.getId(),
                requestTypeResponse3.getId(), requestTypeResponse2.getId()));

        expectedResult.put(groupResponse2.getId(),
                Lists.newArrayList(requestTypeResponse1.getId(),
                requestTypeResponse2.getId(), requestTypeResponse3.getId()));

        expectedResult.put(groupResponse3.getId(),
                Lists.newArrayList(requestTypeResponse3.getId(),
                requestTypeResponse1.getId(), requestTypeResponse2.getId()));

        Map<Integer, List<Integer>> actualResult = modelsResponse.getPortal().getOrderMapping();

        // everyItem(isIn) checks that each expected group-to-list entry appears in the actual
        // mapping with an equal list. The actual mapping may hold extra groups, but any group here
        // with a different order fails.
        MatcherAssert.assertThat(expectedResult.entrySet(),
                CoreMatchers.everyItem(IsIn.isIn(actualResult.entrySet())));
    }

    @Test
    public void adminCanPreviewHiddenRequestType()
    {
        // An admin can load the create-request model for the hidden type; the only check is that
        // the response parses to a non-null object.
        CustomerModelsResponse result = CustomerModelsClient.asUser(ADMIN_USER)
                .getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId())
                .as(CustomerModelsResponse.class);
        Assert.assertNotNull(result);
    }

    @Test
    public void agentCannotPreviewHiddenRequestType()
    {
        // The expectation is set before the call, so a status other than 404 fails the test. The
        // agent and the customer both expect 404, while the anonymous case below expects 403.
        CustomerModelsClient.asUser(AGENT_USER)
                .expectation(RestAssured.expect().statusCode(404))
                .getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId());
    }

    @Test
    public void customerCannotPreviewHiddenRequestType()
    {
        CustomerModelsClient.asUser(CUSTOMER_USER)
                .expectation(RestAssured.expect().statusCode(404))
                .getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId());
    }

    @Test
    public void anonymousCannotPreviewHiddenRequestType()
    {
        // asUser() with no arguments sends the request without a user.
        CustomerModelsClient.asUser()
                .expectation(RestAssured.expect().statusCode(403))
                .getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId());
    }

    @Test
    public void shouldReturnNoRequestIfOrganizationReporterIsInvalid()
    {
        // A request is created first, so an empty result comes from the reporter filter and not
        // from a project with no requests.
        createRequest(CUSTOMER_USER);
        // "org-" followed by five random digits, for example "org-48213", is used as an
        // organisation reporter value. The call must still return 200 with an empty
        // "allReqFilter.requests" list rather than an error.
        String invalidOrganizationReporter = "org-" + RandomStringUtils.randomNumeric(5);
        CustomerModelsClient.asUser(CUSTOMER_USER)
                .expectation(RestAssured.expect().statusCode(200))
                .getAllRequestFilterModel(project.getPortalId(), invalidOrganizationReporter, OPEN_STATUS)
                .then()
                .body("allReqFilter.requests", Is.is(Matchers.<Object>empty()));
    }

    @Test
    public void shouldReturnMyRequestAsReporterAndParticipantWithCustomerOrganizationFeatureDisabled()
    {
        // Runs the same scenario with the flag off. The finally block turns it back on even if an
        // assertion fails, so the class-level flag state holds for later tests.
        darkFeaturesControl.disableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
        try
        {
            shouldReturnMyRequestAsReporterAndParticipant();
        }
        finally
        {
            darkFeaturesControl.enableForSite(SDIntegrationTestFeatureFlags.CUSTOMER_ORG_GROUP_PARTICIPANTS());
        }
    }

    @Test
    public void shouldReturnMyRequestAsReporterAndParticipant()
    {
        // Each run creates two new requests: one raised by CUSTOMER_REPORTER, and one raised by
        // CUSTOMER_USER in which CUSTOMER_REPORTER only takes part.
        String myIssueKey = createRequest(CUSTOMER_REPORTER).getIssueKey();

        String participatedIssueKey = createRequest(CUSTOMER_USER).getIssueKey();

        // Project settings are changed as admin before participants are set. The changes persist
        // on the shared project for the rest of the class.
        backdoor.requestSecuritySettingsBackdoorClient().asUser(ADMIN_USER).updateRequestSecuritySettings(project.getProjectKey(), true);
        backdoor.signupBackdoorClient().enableOpenAccess(project.getProjectId());

        // Uses the participants client that setUp logged in as admin. The assertion that follows
        // confirms the participant was stored before the filter is queried.
        requestParticipantsClient.setRequestParticipants(Lists.newArrayList(CUSTOMER_REPORTER.getUsername()), participatedIssueKey);

        // Check if end user is a participant
        MatcherAssert.assertThat(requestParticipantsClient.getRequestParticipants(participatedIssueKey), Matchers.hasItem(CUSTOMER_REPORTER.getUsername()));

        // With reporter "all" and status "open", the list must contain both keys. hasItems allows
        // other requests created by earlier tests in this class.
        CustomerModelsClient.asUser(CUSTOMER_REPORTER)
                .expectation(RestAssured.expect().statusCode(200))
                .getAllRequestFilterModel(project.getPortalId(), REPORTER_ALL, OPEN_STATUS)
                .then()
                .body("allReqFilter.requests.key", CoreMatchers.hasItems(myIssueKey, participatedIssueKey));
    }

    // Logs the shared customerRequestClient in as the given user and raises a "get IT help"
    // request with no field values. The caller reads the issue key from the returned DTO.
    private CustomerRequestDTO createRequest(UserWithRoles userWithRoles)
    {
        customerRequestClient.loginAs(userWithRoles.getUsername());
        return customerRequestClient.createRequestByRequestType(project,
                RequestType.GET_IT_HELP.getName(), Collections.emptyMap());
    }

    // Creates three groups, adds each of three request types to all three groups, then reorders
    // them. The expected orders in the ordering test hold if each newly added type lands ahead of
    // the earlier ones. For group 1 that gives rt3, rt2, rt1, and moving rt1 first gives rt1, rt3,
    // rt2. For group 2, moving rt2 first and then rt1 first gives rt1, rt2, rt3.
    private static void setupGroupsAndRequestTypes()
    {
        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(getBaseUrl(),
                "").asUser(ADMIN_USER));
        // right().get() throws if the icon lookup returns its error side, and get(0) throws if
        // there are no system avatars. Either way setup aborts. The first system avatar becomes
        // the icon for all three request types.
        AvatarBean avatarBean = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get().getSystem().get(0);
        final int defaultIconId = avatarBean.getId();

        long projectId = project.getProjectId();
        String portalKey = project.getPortalKey();
        // The first issue type of the project is parsed from its string id to a long. A
        // non-numeric id throws NumberFormatException.
        long defaultIssueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        // Create group and request type
        groupClient.asUser(ADMIN_USER);

        // The returned responses supply the group ids that later calls and the ordering test's
        // expected map use.
        groupResponse1 = groupClient.createOrGetGroupIDForName(projectId, project.getProjectKey(),
                portalKey, GROUP_NAME_1);
        groupResponse2 = groupClient.createOrGetGroupIDForName(projectId, project.getProjectKey(),
                portalKey, GROUP_NAME_2);
        groupResponse3 = groupClient.createOrGetGroupIDForName(projectId, project.getProjectKey(),
                portalKey, GROUP_NAME_3);

        // Assign request types to all groups
        List<GroupResponse> groups = Lists.newArrayList(groupResponse1, groupResponse2, groupResponse3);

        groupClient.asUser(ADMIN_USER);
        RequestTypeCreateRequest requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(REQUESTTYPE_NAME_1)
                .description("description1")
                .issueTypeId(defaultIssueTypeId)
                .icon(defaultIconId)
                .build();

        // Each creation unwraps the Either with right().get(), so a failed creation throws and
        // stops the setup.
        requestTypeResponse1 = groupClient.createRequestTypeForGroups(
                projectId, groups, requestTypeCreateRequest)
                .right().get();

        requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(REQUESTTYPE_NAME_2)
                .description("description2")
                .issueTypeId(defaultIssueTypeId)
                .icon(defaultIconId)
                .build();
        requestTypeResponse2 = groupClient.createRequestTypeForGroups(
                projectId, groups, requestTypeCreateRequest)
                .right().get();

        requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(REQUESTTYPE_NAME_3)
                .description("description3")
                .issueTypeId(defaultIssueTypeId)
                .icon(defaultIconId)
                .build();
        requestTypeResponse3 = groupClient.createRequestTypeForGroups(
                projectId, groups, requestTypeCreateRequest)
                .right().get();

        groupClient.asUser(ADMIN_USER);

        // Reorder request types within each group
        groupClient.moveRequestTypeToFirst(projectId, groupResponse1.getId(), requestTypeResponse1.getId());

        // Order matters here: rt2 is moved first and rt1 second, so rt1 ends in front of rt2.
        groupClient.moveRequestTypeToFirst(projectId, groupResponse2.getId(), requestTypeResponse2.getId());
        groupClient.moveRequestTypeToFirst(projectId, groupResponse2.getId(), requestTypeResponse1.getId());

        // Group 3 : Request type 3, request type 1, request type 2
        groupClient.moveRequestTypeToFirst(projectId, groupResponse3.getId(), requestTypeResponse3.getId());
        // The arguments are group, then the type to move, then the type it goes after. rt1 goes
        // after rt3, then rt2 after rt1, which gives rt3, rt1, rt2 whatever the starting order.
        groupClient.moveRequestTypeToBeAfterId(projectId, groupResponse3.getId(), requestTypeResponse1.getId(), requestTypeResponse3.getId());
        groupClient.moveRequestTypeToBeAfterId(projectId, groupResponse3.getId(), requestTypeResponse2.getId(), requestTypeResponse1.getId());
    }

    // Creates the request type that the hide and preview tests use. It goes through the
    // hidden-group client as admin and uses the project's first issue type and first system
    // avatar, like the visible types.
    private static void createAHiddenRequestType()
    {
        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(getBaseUrl(),
                "").asUser(ADMIN_USER));
        AvatarBean avatarBean = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get().getSystem().get(0);
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(HIDDEN_REQUEST_TYPE_NAME)
                .description(HIDDEN_REQUEST_TYPE_DESC)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(HIDDEN_REQUEST_TYPE_ORDER)
                .build();
        // The result is an Either holding the raw ClientResponse on the left or the created type
        // on the right. right().get() throws on the left side, which fails beforeClass.
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);
        hiddenRequestTypeResponse = clientResult.right().get();
    }

    private static String getBaseUrl()
    {
        // Builds a plain URL string from the test environment for the REST clients created during
        // setup.
        return environmentData().getBaseUrl().toExternalForm();
    }
}
