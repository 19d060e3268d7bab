/*
 * Integration test for the edit-issue THEN action, run by a stateless runner that builds an admin,
 * an agent and a project from fixture fields. A class rule is given the edit-issue feature flag,
 * and setUp resolves the fixtures and points every client at the admin. The happy-path test
 * configures a THEN step that sets two labels, running as the agent. It then fires the manual WHEN
 * with an issue key and checks the issue's labels. The rendering test asks the configuration
 * endpoint for editable fields and checks that each field's edit HTML contains an element named
 * after the field id.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import it.com.tormevex.servicedesk.client.automation.EditIssueConfigResponse;
import it.com.tormevex.servicedesk.client.automation.EditIssueThenActionClient;
import it.com.tormevex.servicedesk.client.automation.FieldEditHtmlResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.Constants;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskFeatureFlagRule;

import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class EditIssueThenActionTest extends AutomationRestTest {

    /**
     * Built in a field initializer, so each test instance gets its own client; setUp logs it in as
     * the admin before any test uses it.
     */
    private EditIssueThenActionClient editIssueThenActionClient = new EditIssueThenActionClient(getEnvironmentData());

    @ClassRule
    public static TestRule classRule = new ServiceDeskFeatureFlagRule(backdoor, Sets.newHashSet(SDIntegrationTestFeatureFlags.AUTOMATION_THEN_ACTION_EDIT_ISSUE()));

    @Fixture
    private UserFixture ADMIN = UserFixture.createUser().build();

    @Fixture
    private UserFixture AGENT = UserFixture.createUser().build();

    /**
     * Instance fields are initialized in textual order, so ADMIN and AGENT must stay declared
     * above this field or null fixtures would be passed to createProject and withUser.
     */
    @Fixture
    private SDProjectFixture projectFixture = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(AGENT, UserRole.AGENT)
            .build();

    private ProjectResponse project;

    private UserResponse admin;
    private UserResponse agent;

    @Before
    public void setUp() throws JSONException {
        admin = ADMIN.get();
        agent =  AGENT.get();
        project = projectFixture.get();

        getAutomationClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        getBackdoorClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        getAutomationBackdoorClient().resetRuleResults();
        // Unlike the other clients, this one is given the admin username with Option.none() as its
        // password.
        editIssueThenActionClient.as(admin.getUsername(), Option.none());
    }

    @Test
    public void test_edit_issue_happy_path() throws Exception {
        String issueKey = createIssueAndGetKey();
        // A unique when-id per run keeps this rule's trigger apart from rules set up by other
        // tests on the same project.
        String whenId = getUniqueWhenActionId(project.getProjectId().toString());

        // Sets field "labels" to the values label-one and label-two, which createThenDataMap turns
        // into a JSON fieldValue string.
        createThenTest(project, whenId, "labels", ImmutableMap.of("labels", ImmutableList.of("label-one", "label-two")));

        Map<String, Object> whenData = ImmutableMap.of("issueKey", issueKey);

        getAutomationBackdoorClient().triggerWhen("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, whenData);

        List<String> actualLabels = backdoor.issues().getIssue(issueKey).fields.labels;

        // containsInAnyOrder passes only if the labels are exactly these two, in any order, so a
        // leftover or missing label fails.
        Assert.assertThat(actualLabels, Matchers.containsInAnyOrder("label-one", "label-two"));
    }

    @Test
    public void all_supported_fields_render_as_expected() {
        // assertRight fails the test with the left value's text when the configuration call
        // returns a left.
        EditIssueConfigResponse configResponse = assertRight(editIssueThenActionClient.getConfiguration(project.getProjectId()));

        // If the configuration lists no editable fields, the loop makes no assertions and the test
        // passes.
        configResponse.getEditableFields().forEach(editableField -> {

            String fieldId = editableField.getId();
            FieldEditHtmlResponse fieldEditHtmlResponse = assertRight(editIssueThenActionClient.getFieldEditHtml(project.getProjectId(), fieldId));
            String fieldEditHtml = fieldEditHtmlResponse.getEditHtml();

            // Selects every element whose name attribute equals the field id; for "labels" the
            // selector is [name=labels].
            Elements fieldInput = Jsoup.parse(fieldEditHtml).select(String.format("[name=%s]", fieldId));

            Assert.assertTrue(
                    String.format("Expected to find input element for field with ID %s. HTML produced: %s", fieldId, fieldEditHtml),
                    fieldInput.size() > 0
            );
        });
    }

    private String createIssueAndGetKey() {
        // Logs the backdoor in as the admin for this call and passes the admin username as the
        // third argument to createIssue.
        IssueCreateResponse issueCreateResponse =  backdoor.issues()
                .loginAs(admin.getUsername(), admin.getPassword())
                .createIssue(project.getProjectKey(), "Test edit issue THEN action", admin.getUsername());

        return issueCreateResponse.key;
    }

    private void createThenTest(ProjectResponse project, String whenId, String fieldId, Map<String, List<String>> fieldValue) throws JSONException {
        Map<String, String> thenData = createThenDataMap(project, fieldId, fieldValue);
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        // The THEN step runs as the agent, not as the admin who configures it.
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(agent.getUsername());
        getTestHelper().setupThenTest("Edit issue THEN action test", projectContext, userContext, Constants.EDIT_ISSUE_THEN_ACTION_COMPLETE_KEY, thenData, whenId);
    }

    private Map<String, String> createThenDataMap(ProjectResponse project, String fieldId, Map<String, List<String>> fieldValue) throws JSONException {
        // ImmutableMap.builder throws on null values or duplicate keys, so every entry here must
        // be non-null.
        return ImmutableMap.<String, String>builder()
            .put("action-id", Constants.EDIT_ISSUE_THEN_ACTION_COMPLETE_KEY)
            .put("fieldId", fieldId)
            .put("fieldValue", convertFieldValueToJson(fieldValue))
            .put("projectId", project.getProjectId().toString())
            .build();
    }

    /**
     * For {labels=[label-one, label-two]} this returns {"labels":["label-one","label-two"]}; keys
     * follow the input map's iteration order.
     */
    private String convertFieldValueToJson(Map<String, List<String>> fieldValue) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        for (Map.Entry<String, List<String>> entry : fieldValue.entrySet()) {
            jsonObject.put(entry.getKey(), new JSONArray(entry.getValue()));
        }

        return jsonObject.toString();
    }

    /**
     * Assert.fail throws an AssertionError, so for a left the right().get() below is never
     * reached; for a right it returns the right value.
     */
    private <L, R> R assertRight(Either<L, R> either) {
        if (either.isLeft()) {
            Assert.fail("Expected either to be a right. Actual result: " + either.left().get().toString());
        }

        return either.right().get();
    }
}
