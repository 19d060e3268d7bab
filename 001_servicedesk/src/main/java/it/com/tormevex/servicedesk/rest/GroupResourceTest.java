/*
 * Integration tests for the request type group REST endpoints of a service desk project. The
 * fixtures create an admin user and a project in which that user has both admin and agent roles.
 * Before each test, setUp creates one extra group named Group and records its id. Each test then
 * reads groups or request types through the portal key and compares the results against that id
 * and the default General group. The group client is a single static object, so setUp binds it to
 * the admin before any call is made.
 */
package it.com.tormevex.servicedesk.rest;

import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.requesttype.CreateRequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeGroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeScalaResponse;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class GroupResourceTest extends BaseServiceDeskIntegrationTest
{
    /**
     * Static and built once from the environment's base URL, so all tests share it; the calling
     * user is set in setUp.
     */
    private static final GroupClient groupClient =
            new GroupClient(environmentData().getBaseUrl().toExternalForm());

    @Fixture
    private final UserFixture admin = UserFixture.createUser().build();

    /**
     * The admin holds both the ADMIN and AGENT roles in the project, which lets the same user
     * create groups and request types.
     */
    @Fixture
    private final SDProjectFixture project = SDProjectFixture.createProject(admin).withUser(admin, ADMIN, AGENT).build();

    /**
     * Id of the group created in setUp; the tests derive their expected group ids from it.
     */
    private int groupId;

    private static final String GROUP_NAME = "Group";
    /**
     * Name of the group that the tests expect each new project to already have alongside the
     * created one.
     */
    private static final String GENERAL_GROUP_NAME = "General";

    private static final String REQUEST_TYPE_NAME = "Request name";
    /**
     * Looked up by name among the project's issue types, so the project must contain an issue type
     * with exactly this name.
     */
    private static final String REQUEST_TYPE_ISSUE_TYPE_NAME = "IT Help";
    private static final String REQUEST_TYPE_DESCRIPTION = "description";

    @Before
    public void setUp() throws Exception
    {
        // Must run before the create call, because the shared client otherwise acts as whichever
        // user it last had.
        groupClient.asUser(admin.get());
        Either<ClientResponse, CreateRequestTypeGroupResponse> requestTypeGroup = groupClient.createRequestTypeGroup(project.get().getProjectId(), project.get().getProjectKey(), GROUP_NAME);

        // A Left result holds the raw ClientResponse of a failed call; stopping here keeps
        // right().get() below from throwing.
        assertThat("Request type group should be successfully created.", requestTypeGroup.isRight(), is(true));
        groupId = requestTypeGroup.right().get().getId();
    }

    @Test
    public void getGroupsForPortal_with_given_portal_should_return_correct_groups()
    {
        Either<ClientResponse, List<RequestTypeGroupResponse>> response = groupClient.getGroupsForPortal(project.get().getPortalKey());

        assertThat("Request type group exists, must return a successful response.", response.isRight(), is(true));
        // Two groups are expected: the default General group and the one created in setUp.
        assertThat("There are two RequestTypeGroup, should return a list of size 2.", response.right().get().size(), is(2));

        // Expects the General group's id to be exactly one below the created group's id; if setUp
        // got id 12, General must be 11 for the match to pass.
        RequestTypeGroupResponse groupOne = RequestTypeGroupResponse.builder().setId(groupId - 1).setName(GENERAL_GROUP_NAME).build();
        RequestTypeGroupResponse groupTwo = RequestTypeGroupResponse.builder().setId(groupId).setName(GROUP_NAME).build();
        // containsInAnyOrder checks the contents without fixing the order in which the endpoint
        // lists them.
        assertThat("The default general group and the created group should be returned.", response.right().get(), containsInAnyOrder(groupOne, groupTwo));
    }

    @Test
    public void getGroupsFiltered_with_given_portal_and_filter_should_return_correct_groups()
    {
        // Filters by the text Group, which the General group's name does not contain.
        Either<ClientResponse, List<RequestTypeGroupResponse>> response = groupClient.getGroupsFiltered(project.get().getPortalKey(), GROUP_NAME);

        assertThat("Request type group exists, must return a successful response.", response.isRight(), is(true));

        RequestTypeGroupResponse groupTwo = RequestTypeGroupResponse.builder().setId(groupId).setName(GROUP_NAME).build();
        // contains needs the list to be exactly this one element, so an extra match or an empty
        // list fails.
        assertThat("The groups are filtered by name, should only return created group.", response.right().get(), contains(groupTwo));
    }

    @Test
    public void getRequestTypesInGroup_with_given_portal_and_group_should_return_correct_request_types()
    {
        RestClient restClient = new RestClient(environmentData().getBaseUrl().toExternalForm(),"");

        // Avatars are fetched with admin rights through a separate REST client, not the shared
        // group client.
        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(restClient.asAdmin());

        // Uses the first system avatar as the icon; this throws if the call fails or returns no
        // system avatars.
        AvatarBean avatarBean = requestTypeIconsClient.getAllAvatars(project.get().getProjectId()).right().get().getSystem().get(0);

        RequestTypeCreateRequest requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(REQUEST_TYPE_NAME)
                .description(REQUEST_TYPE_DESCRIPTION)
                .icon(avatarBean.getId())
                .issueTypeId(Long.parseLong(project.get().issueType(REQUEST_TYPE_ISSUE_TYPE_NAME).getId(), 10))
                .order(0)
                .build();

        // Creates the request type inside the group created in setUp, so the group holds exactly
        // one request type afterwards.
        Either<ClientResponse, RequestTypeResponse> requestCreateResponse = groupClient.createRequestTypeForGroup(project.get().getProjectId(), groupId, requestTypeCreateRequest);

        assertThat("Request Type should be successfully created.", requestCreateResponse.isRight(), is(true));

        Either<ClientResponse, List<RequestTypeScalaResponse>> response = groupClient.getRequestTypesInGroup(project.get().getPortalKey(), groupId);

        assertThat("A request type does exist in group, must return a successful response.", response.isRight(), is(true));
        // Only the name of the first returned request type is checked; the list size is not
        // asserted.
        assertThat("There is one request type in group, should return that request type.", response.right().get().get(0).getName(), Matchers.is(REQUEST_TYPE_NAME));
    }
}
