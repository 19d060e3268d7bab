/*
 * Integration tests for the automation "then" action that changes a customer request's request
 * type. setUp builds a project under a random key with an admin user, reloads system icons and
 * logs the clients in as admin. It then records the icon of an existing request type and creates a
 * first request type tied to the project's first issue type. Each test raises a request of that
 * first type and creates a second request type. processRule then stores a rule whose then-step
 * targets the second type and fires it through a manual when trigger. The test reads the issue and
 * request back to check which request type and issue type they end up with.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.fugue.Option;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IntegrationTestSetupResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.IssueTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.data.builder.TestDataContext;
import com.atlassian.servicedesk.test.data.model.UserWithRoles;
import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala;
import it.com.tormevex.servicedesk.backdoor.RestClient;
import com.atlassian.servicedesk.webtest.json.models.RequestTypeResponse;
import com.google.common.collect.Maps;

import it.com.tormevex.servicedesk.client.CustomerRequestClient;
import it.com.tormevex.servicedesk.client.requesttype.icon.AvatarBean;
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.util.IntegrationTestSetupGenerator;

import java.util.Arrays;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RequestTypeThenActionTest extends AutomationRestTest {
    /**
     * One admin account serves for the setup data, every client login, and the run-as user of each
     * rule.
     */
    private final UserWithRoles ADMIN = UserWithRoles.adminUser();

    private ProjectResponse projectOne;
    private IssueTypeResponse issueTypeOne;
    private IssueTypeResponse issueTypeTwo;
    /**
     * Icon of the first request type the portal lists; createRequestType reuses it for every
     * request type made inside a test.
     */
    int iconId;
    private RequestTypeResponse requestTypeOneIssueTypeOne;

    @Before
    public void setUp() {
        // A fresh 10-character key, so each run works in a project of its own.
        String projectKey = IntegrationTestSetupGenerator.getRandomString(10);

        TestDataContext testDataContext = IntegrationTestSetupGenerator.baseTestSetup(projectKey, Arrays.asList(ADMIN));


        IntegrationTestSetupResponse setupResponse = backdoor.testSetupBackdoor().setupTestData(testDataContext.buildData());
        projectOne = setupResponse.project(projectKey);

        // Both tests need at least two issue types in the project; get(1) throws
        // IndexOutOfBoundsException if there is only one.
        issueTypeOne = projectOne.getIssueTypeResponses().get(0);
        issueTypeTwo = projectOne.getIssueTypeResponses().get(1);


        RequestTypeClientScala requestTypeClientScala = backdoor.requestTypeClientScala();
        // Logs the request type client in as admin, which every later createRequestType call here
        // depends on.
        requestTypeClientScala.rest().as(ADMIN.getUsername(), ADMIN.getPassword());

        backdoor.systemIconsReloadBackdoorClient().asUser(ADMIN);

        // The reload runs under the admin identity set on the line before, and it happens before
        // the avatar lookup below.
        backdoor.systemIconsReloadBackdoorClient().reload();

        backdoor.customerRequestClient().asAdmin();

        getAutomationClient().asAdmin();
        getBackdoorClient().asAdmin();

        // head() throws on an empty Scala collection, so the portal must already hold at least one
        // request type.
        RequestTypeResponse existingRequestType = backdoor.requestTypeClientScala().getRequestTypes(projectOne.getPortalKey()).head();
        iconId = existingRequestType.icon();

        RequestTypeIconsClient requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(environmentData().getBaseUrl().toExternalForm(), "").asAdmin());
        // right().get() fails if the client returned an error (left) value; otherwise the first
        // system avatar is taken.
        AvatarBean avatarBean = requestTypeIconsClient.getAllAvatars(projectOne.getProjectId()).right().get().getSystem().get(0);

        // The first request type uses the system avatar and is bound to issueTypeOne; the Java
        // list ["group"] is converted to the Scala list the client expects.
        requestTypeOneIssueTypeOne = backdoor.requestTypeClientScala().createRequestType(
                projectOne.getPortalKey(),
                "request type one, issue type one",
                avatarBean.getId(),
                Long.parseLong(issueTypeOne.getId()),
                "request type one, issue type one",
                scala.collection.JavaConversions.asScalaBuffer(Arrays.asList("group")).toList());
    }

    @Test
    public void testSwitchingRequestTypeWithinIssueType() {
        // Both request types sit on issueTypeOne, so the action is expected to switch the request
        // type and leave the issue type alone.
        String issueKey = createRequest("first request", requestTypeOneIssueTypeOne);
        RequestTypeResponse requestTypeTwoIssueTypeOne = createRequestType("request type two", issueTypeOne);
        processRule(Long.toString(requestTypeTwoIssueTypeOne.id()), issueKey);
        Issue issue = backdoor.issueClient().get(issueKey);
        Assert.assertEquals("issue type should stay the same as before", issueTypeOne.getId(), issue.fields.issuetype.id);
        Map request = backdoor.customerRequestClient().getRequest(issueKey);
        Assert.assertEquals("request type should change", Long.toString(requestTypeTwoIssueTypeOne.id()), request.get("requestTypeId"));
    }

    @Test
    public void testChangingToRequestTypeFromAnotherIssueType() {
        // The target request type belongs to issueTypeTwo, so the expected outcome is no change at
        // all: the request keeps requestTypeOneIssueTypeOne.
        String issueKey = createRequest("second issue", requestTypeOneIssueTypeOne);
        RequestTypeResponse requestTypeTwoIssueTypeTwo = createRequestType("request type two", issueTypeTwo);

        processRule(Long.toString(requestTypeTwoIssueTypeTwo.id()), issueKey);

        Issue issue = backdoor.issueClient().get(issueKey);
        Assert.assertEquals("issue type should not change through automation", issueTypeOne.getId(), issue.fields.issuetype.id);
        Map request = backdoor.customerRequestClient().getRequest(issueKey);
        // The request map holds requestTypeId as a string, hence the Long.toString on the expected
        // id.
        Assert.assertEquals("request type should not change when it's from another issue type", Long.toString(requestTypeOneIssueTypeOne.id()), request.get("requestTypeId"));
    }

    /**
     * Creates a request type in projectOne's portal on the given issue type, with the recorded
     * iconId and the name passed in both text positions.
     */
    private RequestTypeResponse createRequestType(String name, IssueTypeResponse issueType) {
        return backdoor.requestTypeClientScala().createRequestType(
                projectOne.getPortalKey(),
                name,
                iconId,
                Long.parseLong(issueType.getId()),
                name,
                scala.collection.JavaConversions.asScalaBuffer(Arrays.asList("group")).toList());

    }

    /**
     * Raises a customer request of the given type in projectOne's portal and returns its issue key
     * from the response map; Option.none() and an empty map send no extra values.
     */
    private String createRequest(String summary, RequestTypeResponse requestType) {
        CustomerRequestClient requestClient = backdoor.customerRequestClient();
        final Map issue = requestClient.createRequest(projectOne.getPortalId().intValue(), Long.valueOf(requestType.id()).intValue(), summary, Option.none(), Maps.newHashMap());
        return (String) issue.get("issueKey");
    }

    /**
     * Stores a rule whose then-step is the request-type action with the target type id, then fires
     * its manual when trigger for issueKey. Both calls derive the when id from the same project
     * key, which is what links the trigger to the rule just stored.
     */
    private void processRule(String requestType, String issueKey) {
        final Map<String, String> thenData = Maps.newHashMap();
        thenData.put("action-id", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-request-type-action");
        thenData.put("requestType", requestType);

        final ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(projectOne.getProjectId());
        final RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(ADMIN.getUsername());

        getTestHelper().setupThenTest("change request type then action test",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:servicedesk-request-type-action",
                thenData,
                getUniqueWhenActionId(projectOne.getProjectKey()));

        final Map<String, Object> data = Maps.newHashMap();
        data.put("issueKey", issueKey);

        // The payload's issueKey names the issue the rule acts on.
        getAutomationBackdoorClient().triggerWhen(
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when",
                getUniqueWhenActionId(projectOne.getProjectKey()),
                data);
    }
}
