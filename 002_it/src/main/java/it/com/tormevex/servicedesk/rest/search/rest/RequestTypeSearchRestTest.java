/*
 * Integration tests for the request type search REST endpoint covering result counts, the result
 * limit, invalid or missing parameters, anonymous access, permissions and hidden request types.
 * The constructor builds REST clients from the instance base URL. setUp creates two projects
 * through the backdoor: one shared by ADMIN_USER and CUSTOMER_USER, the other holding only
 * SOLE_ADMIN_USER. It gives each project a request type group and closes open access and public
 * signup on both. Each project is wrapped in a ProjectData holding its group and the default icon
 * and issue type. Tests create named request types with createRequestType and query the endpoint
 * through getResponse. A Right result holds the parsed list and a Left result holds the failed
 * ClientResponse.
 */
package it.com.tormevex.servicedesk.rest.search.rest;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.model.IntegrationTestSetup;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.ClientResponse;

import it.com.tormevex.servicedesk.backdoor.RequestSecuritySettingsBackdoorClient;
import it.com.tormevex.servicedesk.backdoor.model.RequestSecuritySettingsRequest;
import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.HiddenGroupClient;
import it.com.tormevex.servicedesk.client.requesttype.CreateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeClient;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponseForScala;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.data.restore.SuperEmptyDataSet;
import it.com.tormevex.servicedesk.rest.search.rest.client.RequestTypeSearchClient;
import it.com.tormevex.servicedesk.rest.search.rest.client.RequestTypeSearchUrlBuilder;
import it.com.tormevex.servicedesk.rest.search.rest.response.RequestTypeSearchResultListResponse;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class RequestTypeSearchRestTest extends BaseServiceDeskIntegrationTest {
    /**
     * This name is given to the request type created in a hidden group, and the same text is used
     * as the search query that must find nothing.
     */
    public static final String HIDDEN_REQUEST_TYPE_QUERY = "hiddenRequestType";
    private final RequestTypeSearchClient searchClient;
    private final GroupClient groupClient;
    private final HiddenGroupClient hiddenGroupClient;
    private final RequestTypeClient requestTypeClient;
    private final RequestTypeIconsClient requestTypeIconsClient;
    private final RequestSecuritySettingsBackdoorClient securitySettingsClient;

    /**
     * The endpoint path, placed after the base URL by RequestTypeSearchClient.
     */
    private static final String SEARCH_PATH = "/rest/servicedesk/search/1";
    /**
     * The word "bug" is built into many request type names, so this query matches request types
     * from several tests.
     */
    private static String SUCCESSFUL_QUERY = "bug";

    private final UserWithRoles ADMIN_USER = UserWithRoles.adminUser();
    private final UserWithRoles CUSTOMER_USER = UserWithRoles.customerUser();
    /**
     * This admin is added only to the second project, while ADMIN_USER belongs to the first
     * project.
     */
    private final UserWithRoles SOLE_ADMIN_USER = UserWithRoles.adminUser();
    private ProjectData projectWithAdminAndCustomer;
    private ProjectData projectWithAdminOnly;


    /**
     * JUnit makes a new instance for every test, so these clients are rebuilt and websudo is
     * disabled again before each setUp.
     */
    public RequestTypeSearchRestTest() {
        final String baseUrl = environmentData().getBaseUrl().toExternalForm();
        this.searchClient = new RequestTypeSearchClient(baseUrl, SEARCH_PATH);
        this.groupClient = new GroupClient(baseUrl);
        this.hiddenGroupClient = new HiddenGroupClient(baseUrl);
        this.requestTypeClient = new RequestTypeClient(baseUrl);
        // This admin client is used by ProjectData to read each project's system avatars.
        this.requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(baseUrl, "").asAdmin());
        this.securitySettingsClient = new RequestSecuritySettingsBackdoorClient(environmentData());
        backdoor.websudo().disable();
    }

    /**
     * The data set is restored only once for the whole class. Projects and request types from
     * earlier tests therefore remain in place, which is why keys and queries are random and counts
     * are checked with care.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskDataRestoreRule(backdoor, SuperEmptyDataSet.INSTANCE);

    @Before
    public void setUp() {
        // Keeps 'Z' out of both keys, since the "z" query below searches for that
        // letter. The second project is also named by its key.
        String project1Key = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');
        String project2Key = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');
        // The first project receives both ADMIN_USER and CUSTOMER_USER. The chained createProject
        // call adds a second project whose only user is SOLE_ADMIN_USER.
        IntegrationTestSetup testData = IntegrationTestSetupGenerator.baseTestSetup(project1Key, Lists.newArrayList(ADMIN_USER, CUSTOMER_USER)).
                createProject(project2Key).name(project2Key).withUser(SOLE_ADMIN_USER).endProject().buildData();

        final IntegrationTestSetupResponse setupData = backdoor.testSetupBackdoor().setupTestData(testData);
        // get() throws if the key is missing from the response, so setup fails early instead of
        // leaving the project null.
        final ProjectResponse adminAndCustomerProject = setupData.getProjectSetupResponses().stream().filter(project -> project.getProjectKey().equals(project1Key)).findFirst().get();
        final ProjectResponse adminOnlyProject = setupData.getProjectSetupResponses().stream().filter(project -> project.getProjectKey().equals(project2Key)).findFirst().get();


        final Either<ClientResponse, CreateRequestTypeGroupResponse> group1 = groupClient.asUser(ADMIN_USER).createRequestTypeGroup(adminAndCustomerProject.getProjectId(), adminAndCustomerProject.getProjectKey(), "group 1");
        // Each group is created by a user who belongs to that project: ADMIN_USER for the first
        // and SOLE_ADMIN_USER for the second.
        final Either<ClientResponse, CreateRequestTypeGroupResponse> group2 = groupClient.asUser(SOLE_ADMIN_USER).createRequestTypeGroup(adminOnlyProject.getProjectId(), adminOnlyProject.getProjectKey(), "group 2");


        // right().get() throws if group creation returned a Left.
        projectWithAdminAndCustomer = new ProjectData(adminAndCustomerProject, group1.right().get());
        projectWithAdminOnly = new ProjectData(adminOnlyProject, group2.right().get());
        RequestSecuritySettingsRequest settingsRequest = new RequestSecuritySettingsRequest();
        // Both projects are closed to open access and public signup. The permissions test expects
        // CUSTOMER_USER to find nothing in the second project.
        settingsRequest.setServiceDeskOpenAccess(false);
        settingsRequest.setServiceDeskPublicSignup(false);
        securitySettingsClient.asUser(ADMIN_USER).updateRequestSecuritySettings(project1Key, settingsRequest);
        securitySettingsClient.asUser(SOLE_ADMIN_USER).updateRequestSecuritySettings(project2Key, settingsRequest);
    }

    @Test
    public void search__returns_some_result_on_search_happy_path() {
        // The random prefix keeps request types from other tests out of the count. For example,
        // the names "ABCDEFGHIJ bug 1" to "ABCDEFGHIJ bug 4" and the query "ABCDEFGHIJ" give
        // exactly 4.
        String uniqueQuery = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " " + SUCCESSFUL_QUERY + " 1");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " " + SUCCESSFUL_QUERY + " 2");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " " + SUCCESSFUL_QUERY + " 3");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, uniqueQuery + " " + SUCCESSFUL_QUERY + " 4");


        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();

        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(uniqueQuery).build());
        assertRight(responseEither);

        final RequestTypeSearchResultListResponse response = responseEither.right().get();
        Assert.assertEquals(4, response.getRequestTypes().size());
    }

    @Test
    public void search__returns_result_not_exceeding_result_limit() {
        // Other tests may already have created names containing "bug", so the total number of
        // matches is unknown. Only the limit of 1 is asserted.
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 5");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 6");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 7");
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 8");


        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();

        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(SUCCESSFUL_QUERY).resultLimit(1).build());
        assertRight(responseEither);

        final RequestTypeSearchResultListResponse response = responseEither.right().get();
        Assert.assertEquals(1, response.getRequestTypes().size());
    }

    @Test
    public void search__returns_zero_result_with_unsuccessful_query() {
        createRequestType(ADMIN_USER, projectWithAdminAndCustomer, SUCCESSFUL_QUERY + " 9");


        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();

        // This test expects no matches. It depends on no searchable name containing "z", which is
        // why every random key and query above has 'Z' replaced with 'A'.
        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query("z").build());
        assertRight(responseEither);

        final RequestTypeSearchResultListResponse response = responseEither.right().get();
        Assert.assertEquals(0, response.getRequestTypes().size());
    }

    @Test
    public void search__returns_results_consistent_with_permissions() {
        String restrictedQuery = IntegrationTestSetupGenerator.getRandomString(10).replace('Z', 'A');
        // The request type goes into the project that CUSTOMER_USER does not belong to, and its
        // name carries a random query so that only this request type can match.
        createRequestType(SOLE_ADMIN_USER, projectWithAdminOnly, "aRequestType " + restrictedQuery);

        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        String restrictedQueryUrl = requestTypeSearchUrlBuilder.query(restrictedQuery).build();

        // The default admin client is expected to find the request type, which sets a baseline of
        // 1 before the customer's search is compared with it.
        Either<ClientResponse, RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), restrictedQueryUrl);
        assertRight(responseEither);

        RequestTypeSearchResultListResponse response = responseEither.right().get();
        Assert.assertEquals(1, response.getRequestTypes().size());

        responseEither = getResponse(searchClient.as(CUSTOMER_USER.getUsername(), Option.some(CUSTOMER_USER.getPassword())), restrictedQueryUrl);
        assertRight(responseEither);

        response = responseEither.right().get();
        // The same URL run as CUSTOMER_USER must return an empty list with a successful status,
        // not an error.
        Assert.assertEquals(0, response.getRequestTypes().size());
    }

    @Test
    public void search__fails_with_invalid_result_limit() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();

        // A negative limit is expected to be rejected with 400, and that comes back as a Left.
        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(SUCCESSFUL_QUERY).resultLimit(-1).build());
        Assert.assertTrue(responseStringEither.isLeft());
        final ClientResponse clientResponse = responseStringEither.left().get();
        Assert.assertEquals(400, clientResponse.getStatus());
    }

    @Test
    public void search__fails_with_null_param() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();
        // The URL is built with no query at all. A missing query must give 400, just as an empty
        // query does in the next test.
        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.build());
        Assert.assertTrue(responseStringEither.isLeft());
        final ClientResponse clientResponse = responseStringEither.left().get();
        Assert.assertEquals(400, clientResponse.getStatus());
    }

    @Test
    public void search__fails_with_empty_param() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();

        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query("").build());

        Assert.assertTrue(responseStringEither.isLeft());
        final ClientResponse clientResponse = responseStringEither.left().get();
        Assert.assertEquals(400, clientResponse.getStatus());
    }

    @Test
    public void search__as_anonymous_fails_permission() {
        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();

        // With no credentials the expected status is 401, not 403 or an empty list.
        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseStringEither = getResponse(searchClient.asAnonymous(), requestTypeSearchUrlBuilder.query(SUCCESSFUL_QUERY).build());
        Assert.assertTrue(responseStringEither.isLeft());
        final ClientResponse clientResponse = responseStringEither.left().get();
        Assert.assertEquals(401, clientResponse.getStatus());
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

        // This request type goes through the hidden-group client instead of createRequestType, so
        // it belongs to no visible group. Its creation must still succeed before the search is
        // checked.
        final Either<ClientResponse, RequestTypeResponse> clientResult = hiddenGroupClient.asUser(ADMIN_USER).createRequestTypeForHiddenGroup(projectWithAdminAndCustomer.project.getProjectId(), createRequest);
        assertRight(clientResult);

        RequestTypeSearchUrlBuilder requestTypeSearchUrlBuilder = RequestTypeSearchUrlBuilder.newBuilder();

        final Either<ClientResponse, RequestTypeSearchResultListResponse> responseEither = getResponse(searchClient.asAdmin(), requestTypeSearchUrlBuilder.query(HIDDEN_REQUEST_TYPE_QUERY).build());
        assertRight(responseEither);

        final RequestTypeSearchResultListResponse response = responseEither.right().get();
        // The query is exactly the hidden request type's name, so finding 0 shows that the hidden
        // request type is excluded from search.
        Assert.assertThat("Hidden request type should not appear in search", response.getRequestTypes().size(), CoreMatchers.is(0));
    }

    /**
     * Sends a GET request and parses the JSON into the result list. Tests expect a Left holding
     * the ClientResponse for error statuses such as 400 and 401.
     */
    private static Either<ClientResponse, RequestTypeSearchResultListResponse> getResponse(RequestTypeSearchClient searchClient, String url) {
        return searchClient.getJSON(url, RequestTypeSearchResultListResponse.class);
    }

    private void assertRight(Either<ClientResponse, ?> either) {
        if (either.isLeft()) {
            // The response body is read as a String so that the server's error text appears in the
            // failure message.
            Assert.fail("Response either expected to be right but is left:\n" + either.left().get().getEntity(String.class));
        }
    }

    /**
     * Creates a request type in the given project as the given user, using the project's default icon, issue type
     * and groups, and fails the test if the request type could not be created.
     */
    private void createRequestType(UserWithRoles asUser, ProjectData project, String rtName) {
        Either<ClientResponse, RequestTypeResponseForScala> requestTypeResponse = requestTypeClient.asUser(asUser)
                .createRequestType(project.project.getPortalKey(), rtName, project.defaultIconId, project.defaultIssueTypeId, "description", project.allGroups);
        if (requestTypeResponse.isLeft()) {
            ClientResponse clientResponse = requestTypeResponse.left().get();
            Assert.fail("Failed to create request type '" + rtName + "' in project '" + project.project.getPortalKey() + "':\n" + clientResponse.getEntity(String.class));
        }
    }

    /**
     * Holds a project together with its request type groups and the default icon and issue type used when
     * creating request types in it.
     */
    class ProjectData {
        /**
         * Holds the one group created in setUp.
         */
        public List<String> allGroups;
        public int defaultIconId;
        public long defaultIssueTypeId;
        public ProjectResponse project;

        public ProjectData(ProjectResponse project, CreateRequestTypeGroupResponse group) {
            this.project = project;
            this.allGroups = Lists.newArrayList(group.getName());
            // Parses the first issue type's id from String to long. It throws if the project has
            // no issue types.
            this.defaultIssueTypeId = Long.parseLong(project.getIssueTypeResponses().get(0).getId());
            // ProjectData is an inner class so that it can use the enclosing test's icon client.
            // The first system avatar becomes the default icon, and the call throws if avatar
            // loading returns a Left or there are no system avatars.
            this.defaultIconId = requestTypeIconsClient.getAllAvatars(project.getProjectId()).right().get().getSystem().get(0).getId();
        }
    }
}
