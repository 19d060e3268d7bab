/*
 * Checks an automation action that changes a customer request's request type, where the change is
 * kept only when the target request type shares the request's current issue type. setUp takes the
 * fixture project's first two issue types, gets a group, picks the first system icon and creates a
 * first request type on issue type one inside that group. Each test then raises a request on that
 * first type and adds a second request type on either the same or the other issue type.
 * processRule sets up a rule naming that second type, fires it through a manual trigger carrying
 * the issue key and waits for the run. The test then checks the issue type and the stored request
 * type id.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.CustomerRequestClient;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.group.GroupClient;
import it.com.tormevex.servicedesk.client.group.GroupResponse;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeCreateRequest;
import it.com.tormevex.servicedesk.client.requesttype.RequestTypeResponse;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBeans;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static java.lang.Long.parseLong;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The action requires 2 request types in a service desk and then test us such functionality as
 * - switching request type within the same issue type
 * - changing request type from another issue type which is not allowed
 */
@RunWith (ServiceDeskStatelessTestRunner.class)
public class RequestTypeThenActionTest extends AutomationRestTest
{
    // The first and second issue types of the fixture project. Their list order decides which is
    // "one" and which is "two", and get(1) needs the project to have at least two.
    private IssueTypeResponse issueTypeOne;
    private IssueTypeResponse issueTypeTwo;
    // Icon id taken from the system avatars in setUp and reused for every request type this class
    // creates.
    private int iconId;
    // Id of the group that every request type here is created in.
    private int groupId;

    // Starting request type for each test's customer request. It is created again in every setUp,
    // so each test gets its own.
    private RequestTypeResponse requestTypeOneIssueTypeOne;
    private GroupClient groupClient;
    private ProjectResponse projectOne;

    // Admin user that owns the project, drives every client and is the user the rules run as.
    @Fixture
    private static UserFixture admin = UserFixture.createUser().username("admin").build();

    // Gives the admin the Jira admin, service desk admin and agent roles, so one user can set up
    // request types and automation rules.
    @Fixture
    private static SDProjectFixture project = SDProjectFixture.createProject(admin)
            .withUser(admin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .build();

    @Before
    public void setUp()
    {
        projectOne = project.get();
        issueTypeOne = projectOne.getIssueTypeResponses().get(0);
        issueTypeTwo = projectOne.getIssueTypeResponses().get(1);


        String baseUrl = environmentData().getBaseUrl().toString();

        groupClient = new GroupClient(baseUrl);
        groupClient.asUser(admin.get());

        // Runs before every test with the same name "group". The null check stops a missing group
        // from turning into a null pointer when the id is read.
        GroupResponse groupResponse = groupClient.createOrGetGroupIDForName(projectOne.getProjectId(), projectOne.getProjectKey(), projectOne.getPortalKey(), "group");
        assertNotNull("Failed to create group \"group\"", groupResponse);
        groupId = groupResponse.getId();

        // The system icons are reloaded before the avatar list is read below, which picks its icon
        // from the system entries.
        backdoor.systemIconsReloadBackdoorClient().asUser(admin.get());
        backdoor.systemIconsReloadBackdoorClient().reload();
        backdoor.customerRequestClient().loginAs(admin.get().getUsername(), admin.get().getPassword());
        // The automation and backdoor clients act as admin for the rule setup and trigger calls in
        // processRule.
        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(baseUrl, "").asUser(admin.get()));
        // right().get() works only on a successful response, and get(0) needs at least one system
        // avatar. Otherwise setUp fails before any test runs.
        AvatarBean avatarBean = requestTypeIconsClient.getAllAvatars(projectOne.getProjectId()).right().get().getSystem().get(0);
        iconId = avatarBean.getId();

        // Same shape as createRequestType. It is built inline here so the field can be set before
        // any test uses the helper.
        RequestTypeCreateRequest requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name("request type one, issue type one")
                .icon(iconId)
                .issueTypeId(parseLong(issueTypeOne.getId()))
                .description("request type one, issue type one")
                .order(0)
                .build();

        Either<ClientResponse, RequestTypeResponse> requestTypeResponseEither = groupClient.createRequestTypeForGroup(projectOne.getProjectId(), groupId, requestTypeCreateRequest);

        // Checking isRight first turns an error response into a readable assertion failure,
        // instead of a failure inside right().get().
        assertTrue("Failed to create request type", requestTypeResponseEither.isRight());

        requestTypeOneIssueTypeOne = requestTypeResponseEither.right().get();

    }

    @Test
    public void testSwitchingRequestTypeWithinIssueType()
    {
        // The request is raised before the second request type exists, so it surely starts on
        // request type one.
        String issueKey = createRequest("first request", requestTypeOneIssueTypeOne).getIssueKey();

        assertThat(issueKey, notNullValue());

        // Target type on the same issue type as the request, so the action is expected to take
        // effect.
        RequestTypeResponse requestTypeTwoIssueTypeOne = createRequestType("request type two", issueTypeOne);

        // The rule data is a map of strings, so the numeric request type id is passed as its
        // decimal text.
        processRule(Long.toString(requestTypeTwoIssueTypeOne.getId()), issueKey);

        //check the issue type number
        final Issue issue = backdoor.issueClient().get(issueKey);
        assertEquals("issue type should stay the same as before", issueTypeOne.getId(), issue.fields.issuetype.id);

        final Map request = backdoor.customerRequestClient().getRequest(issueKey);
        // The stored requestTypeId is compared as a string. For example, a new type with id 5 must
        // read back as "5".
        assertEquals("request type should change", Long.toString(requestTypeTwoIssueTypeOne.getId()), request.get("requestTypeId"));
    }

    @Test
    public void testChangingToRequestTypeFromAnotherIssueType()
    {
        String issueKey = createRequest("second issue", requestTypeOneIssueTypeOne).getIssueKey();

        assertThat(issueKey, notNullValue());

        // Target type on the other issue type, so the action must leave the request unchanged.
        RequestTypeResponse requestTypeTwoIssueTypeTwo = createRequestType("request type two", issueTypeTwo);

        processRule(Long.toString(requestTypeTwoIssueTypeTwo.getId()), issueKey);

        //check the issue type number
        final Issue issue = backdoor.issueClient().get(issueKey);
        assertEquals("issue type should not change through automation", issueTypeOne.getId(), issue.fields.issuetype.id);

        final Map request = backdoor.customerRequestClient().getRequest(issueKey);
        // Expects the original request type id, which shows the rule made no partial switch.
        assertEquals("request type should not change when it's from another issue type", Long.toString(requestTypeOneIssueTypeOne.getId()), request.get("requestTypeId"));
    }

    // Creates a request type in the shared group, using the shared icon, with the name also used
    // as the description and order 0. It asserts that creation succeeded before returning the
    // created type.
    private RequestTypeResponse createRequestType(String name, IssueTypeResponse issueType)
    {
        RequestTypeCreateRequest requestTypeCreateRequest = new RequestTypeCreateRequest.Builder()
                .name(name)
                .icon(iconId)
                .issueTypeId(parseLong(issueType.getId()))
                .description(name)
                .order(0)
                .build();

        Either<ClientResponse, RequestTypeResponse> requestTypeResponseEither = groupClient.createRequestTypeForGroup(projectOne.getProjectId(), groupId, requestTypeCreateRequest);

        assertTrue("Failed to create request type", requestTypeResponseEither.isRight());

        return  requestTypeResponseEither.right().get();
    }

    // Raises a request on the project's service desk with only a summary: no extra option and an
    // empty field map.
    private CustomerRequestDTO createRequest(String summary, RequestTypeResponse requestType)
    {
        CustomerRequestClient requestClient = backdoor.customerRequestClient();
        return requestClient.createRequest(projectOne.getServiceDeskId(), requestType.getId(), summary, Option.none(), Maps.newHashMap());
    }

    // Sets up a rule scoped to this project that runs as the admin and whose action targets the
    // given request type id. It fires the rule's manual trigger with the issue key, then polls the
    // rule set until its run is reported.
    private void processRule(String requestType, String issueKey)
    {
        Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-request-type-action");
        thenData.put("requestType", requestType);
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(admin.get().getUsername());
        // A when id unique to the project key keeps this rule's trigger apart from the triggers of
        // other rules.
        String whenId = getUniqueWhenActionId(projectOne.getProjectKey());
        RuleSetResponse response = getTestHelper().setupThenTest(
                "change request type then action test",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-request-type-action",
                thenData,
                whenId);

        // The manual trigger reads the issue to act on from the "issueKey" entry.
        Map<String, String> data = new HashMap<>();
        data.put("issueKey", issueKey);
        getAutomationBackdoorClient().triggerWhenHandler(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                whenId,
                data);

        // Waits for the rule run so that the tests read the issue only after the action has run.
        getTestHelper().pollRuleExecution(response.getId());
    }
}
