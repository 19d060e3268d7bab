/*
 * Integration tests, sharing one class-level fixture, that check how the service desk customer
 * portal model shows request types to different users. setUp builds a random project with admin,
 * customer and agent users, creates the REST clients, then adds one request type in a hidden group
 * and three request types placed in three shared groups and reordered per group. The static fields
 * hold the project, clients, groups and request types, and every test reads them. Tests switch the
 * acting user on the shared customerModelsClient and check either the returned portal data or
 * whether the call succeeded (Right) or failed (Left).
 */
package it.com.tormevex.servicedesk.rest.customer;

import com.atlassian.fugue.Either;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.customer.CustomerModelsClient;
import it.com.tormevex.servicedesk.client.customer.CustomerModelsResponse;
import it.com.tormevex.servicedesk.client.customer.PortalRequestTypeResponse;
import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.group.HiddenGroupClient;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeClient;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponseForScala;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.collection.IsIn;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CustomerRestResourceTest extends BaseServiceDeskIntegrationTest {
    /**
     * Set once in setUp and read by the helpers and every test for portal id, portal key and
     * project id.
     */
    private static ProjectResponse project;

    private static final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private static final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private static final UserWithRoles AGENT_USER = UserWithRoles.agentUser();

    private static final String HIDDEN_REQUEST_TYPE_NAME = "The Hidden One";
    private static final String HIDDEN_REQUEST_TYPE_DESC = "I'm invisible";
    private static final int HIDDEN_REQUEST_TYPE_ORDER = 1;
    /**
     * The request type created inside the hidden group; tests use its id to check that it is left
     * out of the portal and that only an admin can open its create form.
     */
    private static RequestTypeResponse hiddenRequestTypeResponse;

    private static final String GROUP_NAME_1 = "group1";
    private static final String GROUP_NAME_2 = "group2";
    private static final String GROUP_NAME_3 = "group3";

    private static final String REQUESTTYPE_NAME_1 = "requesttype1";
    private static final String REQUESTTYPE_NAME_2 = "requesttype2";
    private static final String REQUESTTYPE_NAME_3 = "requesttype3";

    /**
     * Each of the three visible request types belongs to all three groups, so their ids appear in
     * every group's expected order.
     */
    private static RequestTypeResponseForScala requestTypeResponse1;
    private static RequestTypeResponseForScala requestTypeResponse2;
    private static RequestTypeResponseForScala requestTypeResponse3;

    /**
     * Looked up by name after the request types exist, because the groups are only reachable
     * through a request type.
     */
    private static GroupResponse groupResponse1;
    private static GroupResponse groupResponse2;
    private static GroupResponse groupResponse3;

    private static HiddenGroupClient hiddenGroupClient;
    private static CustomerRequestClient customerRequestClient;
    private static CustomerModelsClient customerModelsClient;
    private static GroupClient groupClient;
    private static RequestTypeClient requestTypeClient;

    @BeforeClass
    public static void setUp() {
        // A random 10-character key keeps each run's project apart from projects left by earlier
        // runs.
        final String projectKey = IntegrationTestSetupGenerator.getRandomString(10);
        final List<UserWithRoles> users = Lists.newArrayList(ADMIN_USER, CUSTOMER_USER, AGENT_USER);
        final IntegrationTestSetup testSetup = IntegrationTestSetupGenerator.baseTestSetup(projectKey, users)
                .buildData();
        // The setup response can hold several projects, so the one created here is picked out by
        // its key.
        final IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testSetup);
        project = setupData.project(projectKey);

        // Reloads the system icons before the helpers below read the first system avatar from the
        // icon list.
        backdoor.systemIconsReloadBackdoorClient()
                .asUser(ADMIN_USER);

        backdoor.systemIconsReloadBackdoorClient()
                .reload();

        // Clients must be assigned before the two helpers run, since both use them.
        customerRequestClient = backdoor.customerRequestClient();
        customerModelsClient = new CustomerModelsClient(getBaseUrl());
        hiddenGroupClient = new HiddenGroupClient(getBaseUrl());
        groupClient = new GroupClient(getBaseUrl());
        requestTypeClient = new RequestTypeClient(getBaseUrl());

        // Needs project and hiddenGroupClient to be set already.
        createAHiddenRequestType();
        setupGroupsAndRequestTypes();
    }

    @AfterClass
    public static void tearDown() {
        // Only the three users are removed here; the project created in setUp is not deleted by
        // this method.
        backdoor.usersAndGroups().deleteUser(ADMIN_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(AGENT_USER.getUsername());
        backdoor.usersAndGroups().deleteUser(CUSTOMER_USER.getUsername());
    }

    @Test
    public void hideRequestTypeWithoutGroupsFromPortal() {
        // Asking as the admin shows that the hidden request type is left out of the portal list
        // even for a user who may preview it.
        customerModelsClient.asUser(ADMIN_USER);

        Either<ClientResponse, CustomerModelsResponse> result = customerModelsClient.getPortalModel(
                project.getPortalId(),
                Lists.newArrayList("reqTypes"));

        // right().get() fails the test if the call returned a Left (the error ClientResponse).
        CustomerModelsResponse modelsResponse = result.right().get();

        List<Integer> requestTypeIds = modelsResponse.getPortal().getReqTypes()
                .stream()
                .map(PortalRequestTypeResponse::getId)
                .collect(Collectors.toList());

        Assert.assertFalse(requestTypeIds.contains(hiddenRequestTypeResponse.getId()));
    }

    @Test
    public void requestTypeShouldBeShownInCorrectOrderInCustomerPortal() {
        customerModelsClient.asUser(CUSTOMER_USER);

        Either<ClientResponse, CustomerModelsResponse> result = customerModelsClient.getPortalModel(
                project.getPortalId(),
                Lists.newArrayList("orderMapping"));

        CustomerModelsResponse modelsResponse = result.right().get();

        Map<Integer, List<Integer>> expectedResult = new HashMap<Integer, List<Integer>>();

        expectedResult.put(groupResponse1.getId(),
                Lists.newArrayList(requestTypeResponse1.getId(), requestTypeResponse3.getId(), requestTypeResponse2.getId()));
        expectedResult.put(groupResponse2.getId(),
                Lists.newArrayList(requestTypeResponse1.getId(), requestTypeResponse2.getId(), requestTypeResponse3.getId()));
        expectedResult.put(groupResponse3.getId(),
                Lists.newArrayList(requestTypeResponse3.getId(), requestTypeResponse1.getId(), requestTypeResponse2.getId()));

        // Maps each group id to its request type ids in display order.
        Map<Integer, List<Integer>> actualResult = modelsResponse.getPortal().getOrderMapping();

        // Each expected entry must appear in the actual map with an equal key and an equal list in
        // the same order. The actual map may hold more groups.
        MatcherAssert.assertThat(expectedResult.entrySet(),
                                 CoreMatchers.everyItem(IsIn.isIn(actualResult.entrySet())));
    }

    @Test
    public void adminCanPreviewHiddenRequestType() {
        customerModelsClient.asUser(ADMIN_USER);

        Either<ClientResponse, CustomerModelsResponse> modelResult =
            customerModelsClient.getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId());

        Assert.assertTrue(modelResult.isRight());
    }

    @Test
    public void agentCannotPreviewHiddenRequestType() {
        customerModelsClient.asUser(AGENT_USER);

        Either<ClientResponse, CustomerModelsResponse> modelResult =
            customerModelsClient.getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId());

        Assert.assertTrue(modelResult.isLeft());
    }

    @Test
    public void customerCannotPreviewHiddenRequestType() {
        customerModelsClient.asUser(CUSTOMER_USER);

        Either<ClientResponse, CustomerModelsResponse> modelResult =
            customerModelsClient.getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId());

        Assert.assertTrue(modelResult.isLeft());
    }

    @Test
    public void anonymousCannotPreviewHiddenRequestType() {
        // Drops any user set by an earlier test on the shared client.
        customerModelsClient.asAnonymous();

        Either<ClientResponse, CustomerModelsResponse> modelResult =
                customerModelsClient.getRequestCreateModel(project.getPortalId(), hiddenRequestTypeResponse.getId());

        Assert.assertTrue(modelResult.isLeft());
    }

    /**
     * Creates three request types that all belong to the same three groups, then reorders them
     * within groups 1, 2 and 3 so that each group ends with a different order for the ordering
     * test.
     */
    private static void setupGroupsAndRequestTypes() {
        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(getBaseUrl(), "").asAdmin());
        AvatarBeans avatarBeans = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get();
        // The first system avatar's id is used as the icon for all three request types.
        int defaultIconId = avatarBeans.getSystem().get(0).getId();

        long projectId = project.getProjectId();
        String portalKey = project.getPortalKey();
        // The issue type id comes back as a string and is parsed. The first issue type of the
        // project is used for all three request types.
        long defaultIssueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
        List<String> groups = Lists.newArrayList(GROUP_NAME_1, GROUP_NAME_2, GROUP_NAME_3);

        requestTypeClient.asUser(ADMIN_USER);

        // Each call fails setup through right().get() if creation returned a Left.
        requestTypeResponse1  = requestTypeClient.createRequestType(portalKey, REQUESTTYPE_NAME_1, defaultIconId, defaultIssueTypeId, "description1", groups).right().get();
        requestTypeResponse2 = requestTypeClient.createRequestType(portalKey, REQUESTTYPE_NAME_2, defaultIconId, defaultIssueTypeId, "description2", groups).right().get();
        requestTypeResponse3 = requestTypeClient.createRequestType(portalKey, REQUESTTYPE_NAME_3, defaultIconId, defaultIssueTypeId, "description3", groups).right().get();

        // Request type 1 is used for all three lookups because every request type is in every
        // group.
        groupResponse1 = getGroupByName(GROUP_NAME_1, requestTypeResponse1.getId());
        groupResponse2 = getGroupByName(GROUP_NAME_2, requestTypeResponse1.getId());
        groupResponse3 = getGroupByName(GROUP_NAME_3, requestTypeResponse1.getId());

        groupClient.asUser(ADMIN_USER);

        // Request type 1 is moved to the front of group 1. Group 2 moves 2 to the front and then
        // 1, so that 1 ends before 2. Group 3 is changed by a single move-after call.
        groupClient.moveRequestTypeToFirst(projectId, groupResponse1.getId(), requestTypeResponse1.getId());
        groupClient.moveRequestTypeToFirst(projectId, groupResponse2.getId(), requestTypeResponse2.getId());
        groupClient.moveRequestTypeToFirst(projectId, groupResponse2.getId(), requestTypeResponse1.getId());
        groupClient.moveRequestTypeToBeAfterId(projectId, groupResponse3.getId(), requestTypeResponse1.getId(), requestTypeResponse3.getId());
    }

    /**
     * Creates the request type inside the project's hidden group using the first system avatar and
     * the first issue type, and stores the response in hiddenRequestTypeResponse. An earlier or
     * later request of an admin user is not needed because the client is set to ADMIN_USER in the
     * same call chain.
     */
    private static void createAHiddenRequestType() {
        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(getBaseUrl(), "").asAdmin());
        AvatarBeans avatarBeans = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get();
        AvatarBean avatarBean = avatarBeans.getSystem().get(0);
        long issueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());

        final RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(HIDDEN_REQUEST_TYPE_NAME)
                .description(HIDDEN_REQUEST_TYPE_DESC)
                .icon(avatarBean.getId())
                .issueTypeId(issueTypeId)
                .order(HIDDEN_REQUEST_TYPE_ORDER)
                .build();
        final Either<ClientResponse, RequestTypeResponse> clientResult =
                hiddenGroupClient.asUser(ADMIN_USER)
                        .createRequestTypeForHiddenGroup(project.getProjectId(), createRequest);

        hiddenRequestTypeResponse = clientResult.right().get();
    }

    /**
     * Fetches the groups of one request type and returns the first one whose name equals groupName
     * exactly. A failed fetch fails the assertion. A missing name throws a RuntimeException, so
     * setUp stops instead of leaving a group field null.
     */
    private static GroupResponse getGroupByName(String groupName, int requestTypeID) {
        Either<ClientResponse, List<GroupResponse>> result = requestTypeClient.getGroupsForRequestType(project.getPortalKey(), requestTypeID);
        Assert.assertTrue("Failed to get group", result.isRight());
        List<GroupResponse> list = result.right().get();
        for (GroupResponse groupResponse : list) {
            if (groupResponse.getName().equals(groupName)) {
                return groupResponse;
            }
        }
        throw new RuntimeException("Group does not exist");
    }

    private static String getBaseUrl() {
        // Gives the base URL as a string for the clients built directly rather than through the
        // backdoor.
        return environmentData().getBaseUrl().toExternalForm();
    }
}
