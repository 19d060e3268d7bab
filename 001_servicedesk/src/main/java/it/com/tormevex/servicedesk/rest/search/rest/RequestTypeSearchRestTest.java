/*
 * Integration tests for the request type search REST endpoint, driven through real HTTP clients
 * against a running instance. A class rule restores an empty data set once, and before each test
 * setUp creates two fresh projects with random keys, one group per project, and the same request
 * security settings on both. Each test then creates request types or customer requests, queries
 * the search endpoint as some user, and checks the result count, order or error status. Every
 * search goes through getResponse, which returns an Either: on the right is the parsed result
 * list, and on the left is the raw ClientResponse whose status the failure tests read. ProjectData
 * wraps a project with the ids that request type creation needs, and it builds them with the outer
 * class's clients.
 */
package it.com.tormevex.servicedesk.rest.search.rest;

import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.backdoor.RequestSecuritySettingsBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest;
import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.group.HiddenGroupClient;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.field.RequestTypeFieldClient;
import it.com.tormevex.servicedesk.client.requesttype.field.RequestTypeFieldResponse;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.rest.search.rest.client.RequestTypeSearchClient;
import it.com.tormevex.servicedesk.rest.search.rest.client.RequestTypeSearchUrlBuilder;
import it.com.tormevex.servicedesk.rest.search.rest.response.RequestTypeSearchResultListResponse;
import it.com.tormevex.servicedesk.rest.search.rest.response.RequestTypeSearchResultResponse;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TestRule;

import static com.atlassian.jira.util.collect.MapBuilder.newBuilder;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Sets up a 1st project with both ADMIN_USER and CUSTOMER_USER
 * and a 2nd project with only SOLE_ADMIN_USER.
 */
@Category(CanAffectOtherTests.class)
public class RequestTypeSearchRestTest extends BaseServiceDeskIntegrationTest {
    /**
     * This string is both the hidden request type's name and its search query, so the type would
     * match exactly if hidden types were searchable.
     */
    private static final String HIDDEN_REQUEST_TYPE_QUERY = "hiddenRequestType";
    private final RequestTypeSearchClient searchClient;
    private final GroupClient groupClient;
    private final HiddenGroupClient hiddenGroupClient;
    private final RequestTypeIconsClient requestTypeIconsClient;
    private final RequestTypeFieldClient requestTypeFieldClient;
    private final RequestSecuritySettingsBackdoorClient securitySettingsClient;
    /**
     * This path is appended to the base URL by the search client and fixes version 1 of the search
     * endpoint.
     */
    private static final String SEARCH_PATH = "/rest/servicedesk/search/1";
    /**
     * This word is used both as a name prefix for request types and as the query. Request types
     * made with it are not removed between tests, so tests only assert counts that hold however
     * many exist.
     */
    private static String SUCCESSFUL_QUERY = "bug";


    /**
     * A class rule wraps the whole class, so this restore runs once and not before each test. That
     * is why setUp and the tests use random keys and names instead of relying on a clean slate.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    /**
     * ADMIN_USER and SOLE_ADMIN_USER come from the same factory but are separate objects. setUp
     * adds SOLE_ADMIN_USER only to the second project.
     */
    private final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    private final UserWithRoles SOLE_ADMIN_USER = UserWithRoles.adminUser();

    /**
     * The raw project responses feed the summary-based tests and createGetITHelpRequest. The
     * ProjectData wrappers below add the group, icon and issue type needed to create request
     * types.
     */
    private ProjectResponse adminAndCustomerProject;
    private ProjectResponse adminOnlyProject;
    private ProjectData projectWithAdminAndCustomer;
    private ProjectData projectWithAdminOnly;

    /**
     * JUnit builds a new instance for each test method, so these clients are rebuilt and websudo
     * is disabled again before every test.
     */
    public RequestTypeSearchRestTest() {
        String baseUrl = environmentData().getBaseUrl().toExternalForm();
        this.searchClient = new RequestTypeSearchClient(baseUrl, SEARCH_PATH);
        this.groupClient = new GroupClient(baseUrl);
        this.hiddenGroupClient = new HiddenGroupClient(baseUrl);
        // The icons client logs in with the literal username "admin", not ADMIN_USER. ProjectData
        // uses it to pick a default avatar for both projects.
        this.requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(baseUrl, "").as("admin"));
        // The field client is bound to ADMIN_USER. ProjectData uses it to look up the approvers
        // field of each project's purchase request type.
        this.requestTypeFieldClient = new RequestTypeFieldClient(baseUrl).asUser(ADMIN_USER);
        this.securitySettingsClient = new RequestSecuritySettingsBackdoorClient(environmentData());
        backdoor.websudo().disable();
    }

    /**
     * Runs before every test, so each test gets two new projects, groups and ProjectData objects.
     */
    @Before
    public void setUp() {
        // generate project keys without the letter Z
        final String project1Key = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');
        // The second project's name is also set to its key. Keeping Z out of both keys means the
        // "z" query below has nothing from setup to match, only what a test
        // creates.
        final String project2Key = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');

        // Project 1 holds ADMIN_USER and CUSTOMER_USER. Project 2 holds only SOLE_ADMIN_USER, and
        // its name equals its key.
        IntegrationTestSetup testData = IntegrationTestSetupGenerator.baseTestSetup(project1Key,
                Lists.newArrayList(ADMIN_USER, CUSTOMER_USER))
                .createProject(project2Key)
                .name(project2Key)
                .withUser(SOLE_ADMIN_USER)
                .endProject().buildData();
        // The backdoor creates the projects and users in one call and returns one response per
        // project, which are matched back to their keys below.
        IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testData);

        // get() throws if no returned project has this key, so setUp stops at once if the backdoor
        // did not create it.
        adminAndCustomerProject = setupData.getProjectSetupResponses()
                .stream().filter(project -> project.getProjectKey().equals(project1Key))
                .findFirst().get();

        adminOnlyProject = setupData.getProjectSetupResponses()
                .stream().filter(project -> project.getProjectKey().equals(project2Key))
                .findFirst().get();

        // groupClient keeps the user set by asUser for the calls that follow. Each group is
        // therefore created by the admin of its own project, and the client is left set to
        // SOLE_ADMIN_USER.
        groupClient.asUser(ADMIN_USER);
        GroupResponse group1 = groupClient.createOrGetGroupIDForName(adminAndCustomerProject.getProjectId(), adminAndCustomerProject.getProjectKey(), adminAndCustomerProject.getPortalKey(), "group 1");
        assertNotNull("Failed to get group 1", group1);

        groupClient.asUser(SOLE_ADMIN_USER);
        GroupResponse group2 = groupClient.createOrGetGroupIDForName(adminOnlyProject.getProjectId(), adminOnlyProject.getProjectKey(), adminOnlyProject.getPortalKey(), "group 2");
        assertNotNull("Failed to get group 2", group2);

        // The ProjectData constructor makes REST calls of its own (avatars and visible fields), so
        // it must run after the projects exist.
        projectWithAdminAndCustomer = new ProjectData(adminAndCustomerProject, group1);
        projectWithAdminOnly = new ProjectData(adminOnlyProject, group2);

        // Both projects get the same settings, open access and public signup turned off, which is
        // what the permission assertions run under.
        RequestSecuritySettingsRequest settingsRequest = new RequestSecuritySettingsRequest();
        settingsRequest.setServiceDeskOpenAccess(false);
        settingsRequest.setServiceDeskPublicSignup(false);
        securitySettingsClient.asUser(ADMIN_USER).updateRequestSecuritySettings(project1Key, settingsRequest);
        securitySettingsClient.asUser(SOLE_ADMIN_USER).updateRequestSecuritySettings(project2Key, settingsRequest);
    }

    @Test
    public void search__returns_some_result_on_search_happy_path() {
        // All four names hold a word made only for this test, so the query should return exactly
        // these four.
        final String uniqueQuery = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');
        // All four are created by ADMIN_USER in project 1 and assigned to that project's group.
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " 1");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " 2");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " 3");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " 4");

        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(uniqueQuery).build());
        assertRight(responseEither);
        RequestTypeSearchResultListResponse response = responseEither.right().get();
        // Exactly 4 holds only because the random word appears in no other name, whether from
        // setup or from earlier tests.
        assertEquals(4, response.getRequestTypes().size());
    }

    @Test
    public void search__returns_result_not_exceeding_result_limit() {
        // only one result is returned as specified in result limit
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 5");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 6");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 7");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 8");
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        // At least four names start with "bug" at this point, so resultLimit(1) must cut the list.
        // For example, four matches with a limit of 1 gives one result.
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(SUCCESSFUL_QUERY).resultLimit(1).build());
        assertRight(responseEither);
        RequestTypeSearchResultListResponse response = responseEither.right().get();
        assertEquals(1, response.getRequestTypes().size());
    }

    @Test
    public void search__returns_zero_result_with_unsuccessful_query() {
        // a single character query should have no result
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 9");

        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        // One request type named "bug 9" exists, and neither it nor the project keys contain a z.
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query("z").build());
        assertRight(responseEither);
        RequestTypeSearchResultListResponse response = responseEither.right().get();
        assertEquals(0, response.getRequestTypes().size());
    }

    @Test
    public void search__returns_results_consistent_with_permissions() {
        final String restrictedQuery = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');
        // The request type lives only in project 2, where CUSTOMER_USER is not a member.
        createRequestType(SOLE_ADMIN_USER, projectWithAdminOnly, "aRequestType " + restrictedQuery);

        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        String restrictedQueryUrl = requestTypeSearchUrlBuilder.query(restrictedQuery).build();

        // The admin search finds the single request type holding the random word.
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), restrictedQueryUrl);
        assertRight(responseEither);
        RequestTypeSearchResultListResponse response = responseEither.right().get();
        assertEquals(1, response.getRequestTypes().size());

        // The customer logs in with username and password, and the same URL returns an empty list
        // rather than an error. So lack of access filters results instead of failing the request.
        responseEither = getResponse(searchClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword())), restrictedQueryUrl);
        assertRight(responseEither);
        response = responseEither.right().get();
        assertEquals(0,response.getRequestTypes().size());
    }

    @Test
    public void search__fails_with_invalid_result_limit() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        // A negative limit is rejected with HTTP 400, which getResponse surfaces as a left value
        // rather than a parsed list.
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(SUCCESSFUL_QUERY).resultLimit(-1).build());
        assertTrue(responseStringEither.isLeft());
        ClientResponse entity = responseStringEither.left().get();
        assertEquals(400, entity.getStatus());
    }

    @Test
    public void search__fails_with_null_param() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        // No query parameter is set on the builder, and the endpoint answers 400.
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.build());
        assertTrue(responseStringEither.isLeft());
        ClientResponse entity = responseStringEither.left().get();
        assertEquals(400, entity.getStatus());
    }

    @Test
    public void search__fails_with_empty_param() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        // An explicitly empty query also gives 400, the same as a missing one.
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query("").build());
        assertTrue(responseStringEither.isLeft());
        ClientResponse entity = responseStringEither.left().get();
        assertEquals(400, entity.getStatus());
    }

    @Test
    public void search__as_anonymous_fails_permission() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        // Without credentials the endpoint returns 401, not an empty result list.
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAnonymous(), requestTypeSearchUrlBuilder.query(SUCCESSFUL_QUERY).build());
        assertTrue(responseStringEither.isLeft());
        ClientResponse entity = responseStringEither.left().get();
        assertEquals(ClientResponse.Status.UNAUTHORIZED.getStatusCode(), entity.getStatus());
    }

    @Test
    public void search__for_hidden_request_types_should_not_work() {
        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(HIDDEN_REQUEST_TYPE_QUERY)
                .description("hidden")
                .icon(projectWithAdminAndCustomer.defaultIconId)
                .issueTypeId(projectWithAdminAndCustomer.defaultIssueTypeId)
                .order(1)
                .build();

        // Created through the hidden group client instead of groupClient, so this request type is
        // not assigned to the project's visible group.
        Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER)
                .createRequestTypeForHiddenGroup(projectWithAdminAndCustomer.project.getProjectId(), createRequest);
        assertRight(clientResult);

        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        Either<ClientResponse,RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(HIDDEN_REQUEST_TYPE_QUERY).build());
        assertRight(responseEither);
        RequestTypeSearchResultListResponse response = responseEither.right().get();
        // The admin search for the hidden type's own exact name expects no results.
        assertThat("Hidden request type should not appear in search", response.getRequestTypes().size(), is(0));
    }

    @Test
    public void search__requesttype_by_request_summary_results_should_be_filtered_by_user_role() {
        // admin only project
        createGetITHelpRequest(adminOnlyProject, "admin", "should be seen by admin and customer ABCXYZ... 1234");
        // create a few request with different role
        createGetITHelpRequest(adminAndCustomerProject, "admin", "Here is another one with 1234");
        createGetITHelpRequest(adminAndCustomerProject, CUSTOMER_USER.getUsername(), " 1234 Once more");

        // "ABCXYZ" appears only in the summary of the project 2 request, so exactly one request
        // type matches.
        Either<ClientResponse, RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(),
                RequestTypeSearchUrlBuilder.newBuilder().query("ABCXYZ").build());
        assertThat("Admin should be able to perform this search", responseEither.isRight(), is(true));
        assertThat("There should be awith content match ABCXYZ, request type Get IT Help.", responseEither.right().get().getRequestTypes().size(), is(1));
        assertThat("The request type should be Get IT Help ", responseEither.right().get().getRequestTypes().get(0).getName(), is("Get IT help"));

        // response here is only for project where CUSTOMER_USER can access
        responseEither = getResponse(searchClient.as(CUSTOMER_USER.getUsername(), some(CUSTOMER_USER.getPassword())),
                RequestTypeSearchUrlBuilder.newBuilder().query("1234").build());
        assertThat("CUSTOMER_USER should be able to perform this search", responseEither.isRight(), is(true));
        assertThat("CUSTOMER_USER should see one requestType with content match ~1234 - from the portal he can access", responseEither.right().get().getRequestTypes().size(), is(1));
        assertThat("The request type should be Get IT Help ", responseEither.right().get().getRequestTypes().get(0).getName(), is("Get IT help"));

        // response here should be only for project where ADMIN_USER can access
        responseEither = getResponse(searchClient.asAdmin(),
                RequestTypeSearchUrlBuilder.newBuilder().query("1234").build());
        assertThat("Admin should be able to perform this search", responseEither.isRight(), is(true));
        RequestTypeSearchResultListResponse response = responseEither.right().get();
        assertThat("Admin should see 2 request match ~1234 - from the projects he can access", response.getRequestTypes().size(), is(2));

        // this query should not match anything
        responseEither = getResponse(searchClient.asAdmin(),
                RequestTypeSearchUrlBuilder.newBuilder().query("123").build());
        // A prefix of a word does not match, so "123" finds none of the "1234" summaries.
        assertThat("Our portal search only match full word, so '123' query will not match '1234' in the content", responseEither.right().get().getRequestTypes().size(), is(0));
    }

    @Test
    public void search__requesttype_by_request_summary_ordering_by_issue_count_desc() {
        // "qwert" matches three Get IT help requests (two in project 1, one in project 2) and
        // three purchase requests in project 1.
        createGetITHelpRequest(adminOnlyProject, "admin", "should be seen by admin and customer qwert");
        createGetITHelpRequest(adminAndCustomerProject, "admin", "Here is another one with qwert");
        createGetITHelpRequest(adminAndCustomerProject, CUSTOMER_USER.getUsername(), " qwert Once more");

        createPurchaseRequest("One purchase request ... and qwert ");
        createPurchaseRequest("Two purchase request ... and qwert ");
        createPurchaseRequest("Three purchase request ... and qwert ");

        // The expected order follows the matching request counts, highest first. Purchase request
        // in project 1 has 3, Get IT help in project 1 has 2, and Get IT help in project 2 has 1.
        Either<ClientResponse, RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(),
                RequestTypeSearchUrlBuilder.newBuilder().query("qwert").build());
        RequestTypeSearchResultListResponse response = responseEither.right().get();
        List<RequestTypeSearchResultResponse> requestTypes = response.getRequestTypes();

        assertThat("Admin should see one requestType with content match ~1234 - from the portal he can access.", response.getRequestTypes().size(), is(3));
        assertThat("The first request type should be       Purchase request.", requestTypes.get(0).getName(), is("Purchase request"));
        assertThat("The second request type should also be Get IT Help.", requestTypes.get(1).getName(), is("Get IT help"));
        assertThat("The second request type should also be Get IT Help.", requestTypes.get(2).getName(), is("Get IT help"));

        // Portal names are compared case-insensitively with portal keys, because the assertions
        // only hold if a portal's name matches its key apart from case.
        assertThat("Sorted by issue count, The 1st one should be purchase request.", requestTypes.get(0).getPortalName().toLowerCase(), is(adminAndCustomerProject.getPortalKey().toLowerCase()));
        assertThat("Sorted by issue count, The 2nd one should be from adminOnlyProject.", requestTypes.get(1).getPortalName().toLowerCase(), is(adminAndCustomerProject.getPortalKey().toLowerCase()));
        assertThat("Sorted by issue count, The 2nd one should be from adminAndCustomerProject.", requestTypes.get(2).getPortalName().toLowerCase(), is(adminOnlyProject.getPortalKey().toLowerCase()));
    }

    /**
     * Logs the customer request client in by username string, so callers pass either "admin" or a
     * test user's name. The request is filed under "Get IT help" with only a summary.
     */
    private void createGetITHelpRequest(ProjectResponse project, String username, String summary) {
        backdoor.customerRequestClient().loginAs(username)
                .createRequestByRequestType(project,
                        "Get IT help",
                        MapBuilder.build("summary", summary)
                );
    }

    /**
     * Always files the request in project 1 as "admin". The approvers field is filled using the
     * field id found by ProjectData, with "admin" as the sole approver.
     */
    private void createPurchaseRequest(String summary) {
        backdoor.customerRequestClient().loginAs("admin")
                .createRequestByRequestType(adminAndCustomerProject,
                        "Purchase request",
                        newBuilder()
                                .add("summary", summary)
                                .add("description", " Why do I need this - 1234")
                                .add(projectWithAdminAndCustomer.PURCHASE_REQUEST_APPROVAL_KEY, ImmutableList.of(MapBuilder.build("name", "admin")))
                                .toMap()
                );
    }

    /**
     * Deserializes a successful JSON body into the result list. On failure the raw ClientResponse
     * is kept on the left, so tests can read its status or body.
     */
    private static Either<ClientResponse,RequestTypeSearchResultListResponse> getResponse(RequestTypeSearchClient searchClient, String url) {
        return searchClient.getJSON(url, RequestTypeSearchResultListResponse.class);
    }

    /**
     * Does nothing for a right value. For a left value it fails the test and includes the response
     * body as text, to show why the server refused.
     */
    private void assertRight(Either<ClientResponse, ?> either) {
        if (either.isLeft()) {
            fail("Response either expected to be right but is left:\n" + either.left().get().getEntity(String.class));
        }
    }

    /**
     * Sets groupClient's user as a side effect that stays after the call. The new request type is
     * assigned to every group in project.allGroups, which setUp fills with a single group.
     */
    private void createRequestType(UserWithRoles asUser, ProjectData project, String rtName) {
        groupClient.asUser(asUser);

        RequestTypeCreateRequest createRequest = new RequestTypeCreateRequest.Builder()
                .name(rtName)
                .description("description")
                .icon(project.defaultIconId)
                .issueTypeId(project.defaultIssueTypeId)
                .build();

        Either<ClientResponse, RequestTypeResponse> createResponse = groupClient.createRequestTypeForGroups(
                project.project.getProjectId(), project.allGroups, createRequest);
        // On failure the portal key and server body are put into the message, since the create
        // call's error would otherwise be lost.
        if (createResponse.isLeft()) {
            ClientResponse response = createResponse.left().get();
            fail("Failed to create request type '" + rtName + "' in project '" + project.project.getPortalKey() + "':\n"
                    + response.getEntity(String.class));
        }
    }

    /**
     * An inner, non-static class so that its constructor can use the outer instance's icon and
     * field clients.
     */
    class ProjectData {
        public List<GroupResponse> allGroups;
        public int defaultIconId;
        public long defaultIssueTypeId;
        public ProjectResponse project;
        public String PURCHASE_REQUEST_APPROVAL_KEY;

        public ProjectData (ProjectResponse project, GroupResponse group){
            this.project = project;
            this.allGroups = Lists.newArrayList(group);
            // Uses the first issue type listed for the project and parses its string id as a long.
            // It throws if the list is empty or the id is not numeric.
            defaultIssueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
            // Takes the first system avatar. right().get() throws if the avatar call returned a
            // left value.
            defaultIconId = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get().getSystem().get(0).getId();
            // This is null when the field lookup fails or no field is named "Approvers".
            // createPurchaseRequest passes it on as the field key unchanged.
            PURCHASE_REQUEST_APPROVAL_KEY = getApprovalFieldIDForPurchaseRequest();
        }

        private int getRequestTypeID(String name){
            // Narrows the request type's id to int, which is the type the field client takes.
            return (int) project.requestType(name).getId();
        }

        /**
         * A failed field lookup returns null here rather than failing setUp.
         */
        private String getApprovalFieldIDForPurchaseRequest(){
            Either<ClientResponse, List<RequestTypeFieldResponse>> response = requestTypeFieldClient.getVisible(getRequestTypeID("Purchase request"));
            if (response.isLeft()){
                return null;
            }
            else{
                return getApprovalFieldID(response.right().get());
            }
        }

        /**
         * Keeps the first field whose Jira name is exactly "Approvers" and returns its field id,
         * or null if there is none.
         */
        private String getApprovalFieldID (List<RequestTypeFieldResponse> rtFields){
            return rtFields.stream()
                    .filter(rtField -> rtField.getJiraName().equals("Approvers"))
                    .findFirst()
                    .map(RequestTypeFieldResponse::getFieldId).orElse(null);
        }
    }
}
