/*
 * Integration tests of the edit-issue automation action in a fixture project with an admin and an
 * agent. Each test saves a one-action rule through createThenTest, which serialises a field id and
 * its values to JSON and runs the rule as the agent. Three tests fire the rule on a real issue, or
 * read the saved rule set back, and check the field that changed or the stored config. The last
 * test walks every field the action's configuration reports as editable and checks that its edit
 * HTML has an input carrying the field id. setUp must run first, because it copies the fixture
 * responses into fields and logs every client in as admin.
 */
package it.com.tormevex.servicedesk.rest.automation.modules.then;

import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.testkit.client.restclient.Component;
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

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.client.automation.EditIssueConfigResponse;
import it.com.tormevex.servicedesk.client.automation.EditIssueThenActionClient;
import it.com.tormevex.servicedesk.client.automation.FieldEditHtmlResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.ProjectContextRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.request.RunAsUserContextConfigRequest;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.IfThenResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.RuleSetResponse;
import it.com.tormevex.servicedesk.plugins.automation.rest.response.rule.ThenActionResponse;
import it.com.tormevex.servicedesk.rest.automation.modules.infrastructure.AutomationRestTest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class EditIssueThenActionTest extends AutomationRestTest {

    /**
     * Used only to parse the stored fieldValue JSON back into a map.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Client for the edit action's configuration and per-field edit-HTML endpoints, used by the
     * rendering test.
     */
    private EditIssueThenActionClient editIssueThenActionClient = new EditIssueThenActionClient(environmentData());

    @Fixture
    private UserFixture ADMIN = UserFixture.createUser().build();

    @Fixture
    private UserFixture AGENT = UserFixture.createUser().build();

    @Fixture
    private SDProjectFixture projectFixture = SDProjectFixture.createProject(ADMIN)
            .withUser(ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(AGENT, UserRole.AGENT)
            .build();

    /**
     * Copied from the fixtures in setUp so the tests work with plain responses.
     */
    private ProjectResponse project;
    private UserResponse admin;
    private UserResponse agent;

    /**
     * Logs the automation and backdoor clients in as admin, then clears stored rule results before
     * each test.
     */
    @Before
    public void setUp() throws JSONException {
        this.admin = ADMIN.get();
        this.agent = AGENT.get();
        this.project = projectFixture.get();

        getAutomationClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        getBackdoorClient().as(admin.getUsername(), Option.some(admin.getPassword()));
        getAutomationBackdoorClient().resetRuleResults();

        // The edit-action client is given the admin username with no password option.
        editIssueThenActionClient.as(admin.getUsername(), Option.none());
        // Component lookups in the components test run as the admin.
        backdoor.components().loginAs(admin.getUsername());
    }

    @Test
    public void test_edit_issue_happy_path() throws Exception {
        String issueKey = createIssueAndGetKey();
        // Takes a fresh when id for each test rather than the per-project one, so each rule set
        // has its own trigger.
        String whenId = getUniqueWhenActionId(project.getProjectId().toString());

        String summarySetByAutomationEditAction = "summary set by edit issue THEN action";
        // The value map is keyed by field id and always holds a list, even for a single-valued
        // field like summary.
        long ruleSetId = createThenTest(project, whenId, "summary", ImmutableMap.of("summary",
                ImmutableList.of(summarySetByAutomationEditAction)));
        Map<String, String> whenData = Collections.singletonMap("issueKey", issueKey);
        getAutomationBackdoorClient().triggerWhenHandler("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, whenData);
        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleSetId);
        Assert.assertTrue(executionSuccessful);

        String actualSummary = backdoor.issues().getIssue(issueKey).fields.summary;
        Assert.assertThat(actualSummary, CoreMatchers.is(summarySetByAutomationEditAction));
    }

    /**
     * Checks what the action stores when it is saved, not what it does when run: no issue is
     * created and nothing is triggered.
     */
    @Test
    public void test_edit_issue_creates_new_components_on_the_fly() throws Exception {
        String whenId = getUniqueWhenActionId(project.getProjectId().toString());
        String randomNewComponentName = RandomStringUtils.randomAlphabetic(20);

        // The nv_ prefix marks a component name that does not exist yet; the assertion below
        // expects the stored value to be the id of a component created under the name without the
        // prefix.
        long ruleSetId = createThenTest(project, whenId, "components", ImmutableMap.of("components",
                ImmutableList.of("nv_" + randomNewComponentName)));

        // Reads the saved rule set back. The path through the first rule, first if-then and first
        // then action reaches the edit action configured above.
        RuleSetResponse ruleSetResponse = assertRight(getRuleSetClient().getRuleSet(ruleSetId));

        List<IfThenResponse> ifThens = ruleSetResponse.getRules().get(0).getIfThens();
        ThenActionResponse editIssueThenAction = ifThens.get(0).getThen().getThenActions().get(0);
        Map<String, String> editIssueStoredConfig = editIssueThenAction.getData();

        String fieldValueJson = editIssueStoredConfig.get("fieldValue");
        // fieldValue is stored as a JSON string, for example {"components":["10001"]}, so it is
        // parsed into a raw map and the components entry is cast to a list of strings.
        Map fieldValueAsMap = objectMapper.readValue(fieldValueJson, Map.class);

        List<String> componentIds = (List<String>) fieldValueAsMap.get("components");

        // There should be only one component there. And let's pretend it's a new one we created based off nv_ prefix
        Component component = backdoor.components().get(componentIds.get(0));
        Assert.assertThat(component.name, CoreMatchers.is(randomNewComponentName));
    }

    @Test
    public void test_edit_issue_adds_labels_to_existing_ones() throws Exception {
        String issueKey = createIssueAndGetKey();
        IssueFields issueFields = new IssueFields();
        // Gives the issue a label before the rule runs, so the assertion can tell adding apart
        // from replacing.
        issueFields.labels(ImmutableList.of("existing-label"));

        backdoor.issues().setIssueFields(issueKey, issueFields);

        String whenId = getUniqueWhenActionId(project.getProjectId().toString());

        long ruleSetId = createThenTest(project, whenId, "labels", ImmutableMap.of("labels",
                ImmutableList.of("a", "b")));
        Map<String, String> whenData = Collections.singletonMap("issueKey", issueKey);
        getAutomationBackdoorClient().triggerWhenHandler("com.atlassian.servicedesk.plugins.automation.servicedesk-automation-testutils-plugin:manual-when", whenId, whenData);
        boolean executionSuccessful = getTestHelper().pollRuleExecution(ruleSetId);
        Assert.assertTrue(executionSuccessful);

        List<String> actualLabels = backdoor.issues().getIssue(issueKey).fields.labels;
        // containsInAnyOrder needs exactly these three labels, so the action must keep
        // existing-label and add a and b without dropping or duplicating any.
        Assert.assertThat(actualLabels, Matchers.containsInAnyOrder("existing-label", "a", "b"));
    }

    @Test
    public void all_supported_fields_render_as_expected() {
        EditIssueConfigResponse configResponse = assertRight(editIssueThenActionClient.getConfiguration(project.getProjectId()));
        configResponse.getEditableFields().forEach(field -> {
            String fieldId = field.getId();
            FieldEditHtmlResponse fieldEditHtmlResponse = assertRight(editIssueThenActionClient.getFieldEditHtml(project.getProjectId(), fieldId));
            String fieldEditHtml = fieldEditHtmlResponse.getEditHtml();

            Elements fieldInput = Jsoup
                    .parse(fieldEditHtml)
                    .select(String.format("[name=%s]", fieldId));

            Assert.assertTrue(
                    String.format("Expected to find input element for field with ID %s. HTML produced: %s", fieldId, fieldEditHtml),
                    fieldInput.size() > 0
            );
        });
    }

    /**
     * Logs the issues client in as admin, then creates an issue in the project, passing the admin
     * username as the last argument, and returns its key.
     */
    private String createIssueAndGetKey() {
        return backdoor.issues()
                .loginAs(admin.getUsername(), admin.getPassword())
                .createIssue(project.getProjectKey(), "Test edit issue THEN action", admin.getUsername()).key;
    }

    /**
     * Registers a single edit-issue rule for the given when id, running as the agent, and returns
     * the rule set id that pollRuleExecution and getRuleSet take.
     */
    private long createThenTest(ProjectResponse project, String whenId, String fieldId,
                                Map<String, List<String>> fieldValue) throws JSONException {
        Map<String, String> thenData = createThenDataMap(project, fieldId, fieldValue);
        ProjectContextRequest projectContext = getTestHelper().getProjectContextRequest(project.getProjectId());
        RunAsUserContextConfigRequest userContext = getTestHelper().getRunAsSpecificUserContextRequest(agent.getUsername());

        RuleSetResponse ruleSetResponse = getTestHelper().setupThenTest(
                "Edit issue THEN action test",
                projectContext,
                userContext,
                "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:edit-issue-action",
                thenData,
                whenId
        );

        return ruleSetResponse.getId();
    }

    /**
     * ImmutableMap.builder throws on a duplicate key, so these four keys must stay distinct;
     * projectId is sent as a string.
     */
    private Map<String, String> createThenDataMap(ProjectResponse project, String fieldId,
                                                  Map<String, List<String>> fieldValue) throws JSONException {
        return ImmutableMap.<String, String>builder()
                .put("action-id", "com.atlassian.servicedesk.plugins.automation.servicedesk-automation-modules-plugin:edit-issue-action")
                .put("fieldId", fieldId)
                .put("fieldValue", convertFieldValueToJson(fieldValue))
                .put("projectId", project.getProjectId().toString())
                .build();
    }

    /**
     * Turns each field id into a key with a JSON array value; for example, labels mapped to a and
     * b becomes {"labels":["a","b"]}, and an empty map gives {}.
     */
    private String convertFieldValueToJson(Map<String, List<String>> fieldValue) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, List<String>> entry : fieldValue.entrySet()) {
            jsonObject.put(entry.getKey(), new JSONArray(entry.getValue()));
        }

        return jsonObject.toString();
    }

    /**
     * Assert.fail throws an AssertionError, so right().get() is reached only for a right, and a
     * left fails the test with the left value's text.
     */
    private <L, R> R assertRight(Either<L, R> either) {
        if (either.isLeft()) {
            Assert.fail("Expected either to be a right. Actual result: " + either.left().get().toString());
        }
        return either.right().get();
    }
}
