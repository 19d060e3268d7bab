/*
 * Builds minimal automation rule sets for tests and supplies assertion, project creation and issue
 * transition helpers. Each setup method clears stored rule results through the backdoor client. It
 * then wraps the component under test in a rule whose other slots come from the test utility
 * plugin: a manual "when" trigger and a "then" action that records an action id. createTestRuleSet
 * sends the rule as a new rule set through RuleSetClient and throws if the server rejects it. The
 * static helpers talk to Jira directly: they choose local or on-demand environment settings and
 * create a service desk project over Jira's REST API as admin.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.infrastructure;

import com.atlassian.fugue.Either;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.rest.api.issue.ResourceRef;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.atlassian.jira.testkit.client.restclient.IssueTransitionsMeta;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.Status;
import com.atlassian.jira.testkit.client.restclient.TransitionsClient;
import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.apache.ApacheHttpClient;

import it.com.tormevex.servicedesk.plugins.automation.rest.client.AutomationBackdoorClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.client.RuleSetClient;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.CreateRuleSetRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.IfRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.IfThenRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.MetadataRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RuleComponentRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RuleRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ThenRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.UserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.WhenRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

public class AutomationTestHelper {

    public static final String RUN_AS_CURRENT_USER = "currentUser";
    public static final String RUN_AS_SPECIFIC_USER = "specificUser";
    /**
     * System property key and properties file name used to load the environment only when the
     * "test.ondemand" property is set.
     */
    private static final String PropertiesKey="test.service.properties";
    private static final String ODPropertiesFile="odtest.properties";
    private static final String CREATE_PROJECT_URL = "/rest/api/2/project";
    private static final String SD_PROJECT_TYPE_KEY = "service_desk";
    private static final String SD_PROJECT_TEMPLATE_KEY = "com.atlassian.servicedesk:classic-service-desk-project";

    private final RuleSetClient ruleSetClient;
    private final AutomationBackdoorClient automationBackdoorClient;
    private final TransitionsClient transitionsClient;

    public AutomationTestHelper(RuleSetClient ruleSetClient, TransitionsClient transitionsClient, AutomationBackdoorClient automationBackdoorClient) {
        this.ruleSetClient = ruleSetClient;
        this.transitionsClient = transitionsClient;
        this.automationBackdoorClient = automationBackdoorClient;
    }

    /**
     * Uses the full response text as the failure message, so a wrong status shows the body the
     * server sent back.
     */
    public static void assertHttpStatusEquals(final Integer httpStatusCode, final ClientResponse clientResponse) {
        Assert.assertEquals(getErrorResponseAsString(clientResponse), httpStatusCode.intValue(), clientResponse.getStatus());
    }

    /**
     * Buffering the entity lets it be read here and still read again by the caller. If reading
     * fails, both exceptions are swallowed and the result is just the response's toString plus a
     * newline.
     */
    public static String getErrorResponseAsString(final ClientResponse clientResponse) {
        clientResponse.bufferEntity();
        final StringBuilder stringBuilder = new StringBuilder(clientResponse.toString());
        stringBuilder.append("\n");
        try {
            final String clientResponseEntity = clientResponse.getEntity(String.class);
            stringBuilder.append(clientResponseEntity);
        } catch (ClientHandlerException e) {
        } catch (UniformInterfaceException e) {
        }

        return stringBuilder.toString();
    }

    public static LocalTestEnvironmentData getLocalTestEnvironmentData(){
        // Only the presence of the property counts; any value, even an empty one, selects the
        // on-demand properties.
        String isOndemand=System.getProperty("test.ondemand");
        if(isOndemand != null){
            return new LocalTestEnvironmentData(LocalTestEnvironmentData.loadProperties(PropertiesKey, ODPropertiesFile), null);
        }
        return new LocalTestEnvironmentData();
    }

    /**
     * Sends a JSON project definition to Jira's project endpoint, authenticating as admin with
     * basic-auth query parameters. A UniformInterfaceException, such as a non-success status for
     * an existing key, is printed and not rethrown, so the caller carries on. The HTTP client is
     * destroyed in every case.
     */
    public static void createSDProject(String projectKey, String projectName) throws JSONException {

        final LocalTestEnvironmentData localTestEnvironmentData = getLocalTestEnvironmentData();

        String url = localTestEnvironmentData.getBaseUrl().toExternalForm() + CREATE_PROJECT_URL;
        DefaultClientConfig config = new DefaultClientConfig();
        // Registers the Jackson JAX-RS provider so the client can handle JSON bodies.
        config.getClasses().add(JacksonJaxbJsonProvider.class);
        final ApacheHttpClient client = ApacheHttpClient.create(config);
        final WebResource resource = client.resource(url)
                .queryParam("os_authType", "basic")
                .queryParam("os_username", urlEncode("admin"))
                .queryParam("os_password", urlEncode("admin"));
        final JSONObject request = new JSONObject();
        request.put("key", projectKey);
        request.put("name", projectName);
        request.put("lead", "admin");
        request.put("projectTypeKey", SD_PROJECT_TYPE_KEY);
        request.put("projectTemplateKey", SD_PROJECT_TEMPLATE_KEY);
        try {
            resource.type("application/json").post(String.class, request.toString());
        } catch (UniformInterfaceException e) {
            e.printStackTrace();
        } finally {
            client.destroy();
        }
    }

    /**
     * The rule has the given when component, no if components and the recording test action, so a
     * stored result for actionId shows the when trigger fired.
     */
    public RuleSetResponse setupWhenTest(String ruleSetName, ProjectContextRequest projectContext,
                                          RunAsUserContextConfigRequest userContext,String  whenModuleKey, Map<String, String> data, String actionId) {
        // Clearing earlier results first keeps results from previous tests from counting for this
        // rule.
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest whenComponentRequest = new RuleComponentRequest(whenModuleKey, data);
        final RuleRequest createRuleRequest = ruleRequest(whenComponentRequest, testThenRequest(actionId));

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * Wraps the given if component between the manual when trigger (whenId) and the recording
     * action (actionId). A stored result therefore means the condition passed once the trigger was
     * fired.
     */
    public RuleSetResponse setupIfTest(String ruleSetName, ProjectContextRequest projectContext,
                                          RunAsUserContextConfigRequest userContext, String  ifModuleKey, Map<String, String> data, String whenId, String actionId) {
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest ifComponentRequest = new RuleComponentRequest(ifModuleKey, data);
        final RuleRequest createRuleRequest = ruleRequest(testWhenRequest(whenId), ifComponentRequest, testThenRequest(actionId));

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * Like setupIfTest, but the trigger is a real when module with its own data instead of the
     * manual test trigger.
     */
    public RuleSetResponse setupIfTestWithSpecificWhenHandler(String ruleSetName, ProjectContextRequest projectContext,
                                                                 RunAsUserContextConfigRequest userContext, String  whenModuleKey, String  ifModuleKey,
                                                                 Map<String, String> whenData, Map<String, String> ifData, String ifActionId) {
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest whenComponentRequest = new RuleComponentRequest(whenModuleKey, whenData);
        final RuleComponentRequest ifComponentRequest = new RuleComponentRequest(ifModuleKey, ifData);
        final RuleRequest createRuleRequest = ruleRequest(whenComponentRequest, ifComponentRequest, testThenRequest(ifActionId));

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * The component under test is the action itself, fired by the manual when trigger with the
     * given whenId, with no if components.
     */
    public RuleSetResponse setupThenTest(String ruleSetName, ProjectContextRequest projectContext,
                                          RunAsUserContextConfigRequest userContext, String  thenModuleKey, Map<String, String> data, String whenId) {
        automationBackdoorClient.resetRuleResults();

        final RuleComponentRequest thenComponentRequest = new RuleComponentRequest(thenModuleKey, data);
        final RuleRequest createRuleRequest = ruleRequest(testWhenRequest(whenId), thenComponentRequest);

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    public RuleSetResponse setupThenTestWithSpecificWhenHandler(String ruleSetName, ProjectContextRequest projectContext,
                                                                 RunAsUserContextConfigRequest userContext, String  whenModuleKey, String  thenModuleKey,
                                                                 Map<String, String> whenData, Map<String, String> thenData) {
        automationBackdoorClient.resetRuleResults();

        // Adds "when-id" set to the module key only when absent: with {} and key "k" the result is
        // {"when-id": "k"}. The containsKey check also keeps the builder from rejecting a
        // duplicate key.
        Map<String, String> finalWhenData;
        if (!whenData.containsKey("when-id"))
            finalWhenData = ImmutableMap.<String, String>builder().putAll(whenData).put("when-id", whenModuleKey).build();
        else
            finalWhenData = whenData;

        final RuleComponentRequest whenComponentRequest = new RuleComponentRequest(whenModuleKey, finalWhenData);
        final RuleComponentRequest thenComponentRequest = new RuleComponentRequest(thenModuleKey, thenData);
        final RuleRequest createRuleRequest = ruleRequest(whenComponentRequest, thenComponentRequest);

        return createTestRuleSet(projectContext, userContext, createRuleRequest, ruleSetName);
    }

    /**
     * Builds one rule with a single when component and a single if/then pair that holds one if
     * condition and one then action.
     */
    private RuleRequest ruleRequest(final RuleComponentRequest whenComponentRequest,
                                                                   final RuleComponentRequest ifComponentRequest,
                                                                   final RuleComponentRequest thenComponentRequest) {

        final IfThenRequest ifThenRequest = new IfThenRequest(new IfRequest(Lists.newArrayList(ifComponentRequest)),
                new ThenRequest(Lists.newArrayList(thenComponentRequest)));

        return new RuleRequest(new WhenRequest(Lists.newArrayList(whenComponentRequest)),
                Lists.newArrayList(ifThenRequest),true);
    }

    private RuleRequest ruleRequest(final RuleComponentRequest whenComponentRequest,
                                                                   final RuleComponentRequest thenComponentRequest) {

        // The if list is empty, so the rule's only if/then pair has no if components.
        final List<RuleComponentRequest> ifComponentRequests = Lists.newArrayList();
        final IfThenRequest ifThenRequest = new IfThenRequest(new IfRequest(ifComponentRequests),
                new ThenRequest(Lists.newArrayList(thenComponentRequest)));

        return new RuleRequest(new WhenRequest(Lists.newArrayList(whenComponentRequest)),
                Lists.newArrayList(ifThenRequest),true);
    }

    /**
     * The manual when module from the test utility plugin, tagged with whenId so the test can fire
     * this trigger by id.
     */
    private RuleComponentRequest testWhenRequest(String whenId) {
        final HashMap<String, String> whenData = Maps.newHashMap();
        whenData.put("when-id", whenId);
        final String moduleId = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when";
        return new RuleComponentRequest(moduleId, whenData);
    }

    /**
     * The return-key action from the test utility plugin, tagged with actionId so its results can
     * be told apart.
     */
    private RuleComponentRequest testThenRequest(String actionId) {
        final HashMap<String, String> actionData = Maps.newHashMap();
        actionData.put("action-id", actionId);
        final String moduleId = "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:return-key-action";
        return new RuleComponentRequest(moduleId, actionData);
    }

    /**
     * The label is passed twice to the create request. Either's left side holds the error
     * response, which is turned into a RuntimeException carrying the response text; otherwise the
     * created rule set is returned.
     */
    private RuleSetResponse createTestRuleSet(ProjectContextRequest projectContext, RunAsUserContextConfigRequest userContext,
                                                 RuleRequest ruleRequest, String label) {
        final MetadataRequest metaDataRequest = new MetadataRequest(userContext, projectContext, true);
        final CreateRuleSetRequest createRuleSetRequest = new CreateRuleSetRequest(Lists.newArrayList(ruleRequest), metaDataRequest, label, label);
        final Either<ClientResponse, RuleSetResponse> ruleSetResponse = ruleSetClient.createRuleSet(createRuleSetRequest);

        if (ruleSetResponse.isLeft()) {
            throw new RuntimeException("Failed to create test rule set: " + getErrorResponseAsString(ruleSetResponse.left().get()));
        }
        return ruleSetResponse.right().get();
    }

    public RunAsUserContextConfigRequest getRunAsCurrentUserContextRequest() {
        // Run as current user needs no user config, hence null.
        return new RunAsUserContextConfigRequest(RUN_AS_CURRENT_USER, null);
    }

    public RunAsUserContextConfigRequest getRunAsSpecificUserContextRequest(String userKey) {
        return new RunAsUserContextConfigRequest(RUN_AS_SPECIFIC_USER, new UserContextConfigRequest(userKey));
    }

    public ProjectContextRequest getProjectContextRequest(long projectId) {
        return new ProjectContextRequest(projectId);
    }

    /**
     * Escapes only percent signs, so "a%b" becomes "a%25b" and "admin" is left unchanged.
     */
    private static String urlEncode(String url) {
        return StringUtils.replace(url, "%", "%25");
    }

    /**
     * Returns the target status of the first transition whose target name matches
     * case-insensitively, or null if none does. The issue must have its transitions loaded,
     * because iterating a null list throws.
     */
    public Status getTransitionWithStatusName(final Issue issue, final String statusName) {
        for (IssueTransitionsMeta.Transition transition : issue.transitions) {
            if (statusName.equalsIgnoreCase(transition.to.name())) {
                return transition.to;
            }
        }

        return null;
    }

    /**
     * Uses the first transition whose target status name matches case-insensitively and posts it
     * as userToLogin. It throws NoSuchElementException if no transition leads to that status.
     */
    public void transitionIssueToStatus(final Issue issue, final String status, final String userToLogin) {
        final IssueUpdateRequest request = new IssueUpdateRequest();
        for (IssueTransitionsMeta.Transition transition : issue.transitions) {
            if (status.equalsIgnoreCase(transition.to.name())) {
                request.transition(ResourceRef.withId(String.valueOf(transition.id)));
                final Response response = transitionsClient.loginAs(userToLogin).postResponse(issue.key, request);
                // A response with no entity, or with an empty error list, counts as success.
                // Otherwise the error messages are joined with "; " into the exception text.
                if (response.entity != null && !response.entity.errorMessages.isEmpty()) {
                    final String errorString = String.format("Failure during status transition: %s",
                            StringUtils.join(response.entity.errorMessages, "; "));
                    throw new RuntimeException(errorString);
                }
                return;
            }
        }
        throw new NoSuchElementException(String.format("No %s status to transition to", status));
    }
}
