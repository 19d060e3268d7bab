/*
 * Checks that canned responses looked up against an issue with no request type come back with
 * their ${...} variables replaced, both as wiki text and as rendered HTML. setUpClass creates one
 * issue as the admin and stores projectKey, issueKey and the search client in static fields that
 * every test reads. Each test searches the project for that issue and builds its expected strings
 * from the same constants, the admin fixture and the URL helpers. It then compares them with the
 * results, taking index 0 as the many-variables response and index 1 as the URL one.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Option;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

@RunWith (ServiceDeskStatelessTestRunner.class)
public class CannedResponseVariableSubstitutionNoRequestTypeTest extends BaseServiceDeskIntegrationTest
{
    // The canned-responses upgrade-task flag rule is the outer link of the chain, so it wraps the
    // variable-substitution and renderer-format flags, and all three stay on for the whole class.
    @ClassRule
    public static TestRule classRule = RuleChain
            .outerRule(new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(
                    backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES())))
            .around(new FeatureFlagRule(
                    backdoor.getTestkit(),
                    Sets.newHashSet(
                            SDIntegrationTestFeatureFlags.CANNED_RESPONSES_VARIABLE_SUBSTITUTION(),
                            SDIntegrationTestFeatureFlags.RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE()
                    )
            )
    );

    // The random 22-letter display name only shows up in the rendered reporter link, so the HTML
    // assertions read it back from the fixture rather than a constant.
    @Fixture
    private static final UserFixture admin = UserFixture
            .createUser()
            .displayName(RandomStringUtils.randomAlphabetic(22))
            .build();

    @Fixture
    private static final SDProjectFixture project = SDProjectFixture
            .createProject(admin)
            .withUser(admin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    // The summary holds wiki bold markup and a literal noformat marker, so the expected strings
    // show whether the marker is escaped, removed or left as it is.
    private static final String ISSUE_SUMMARY = "Issue *summary* {sd-inline-noformat}";
    private static final String ISSUE_DESCRIPTION = "Issue _description_";
    // The issue is never resolved, so ${issue.resolution} is expected to give this text.
    private static final String ISSUE_RESOLUTION = "Unresolved";

    // Each template line maps to one line of the expected strings in the first two tests, in the
    // same order.
    @Fixture
    private static CannedResponseFixture cannedResponseWithManyVariables = CannedResponseFixture
            .createCannedResponse(project)
            .withCreator(admin)
            .withTitle("Many variables")
            .withText("Summary: ${issue.summary}\n" +
                    "Description: ${issue.description}\n" +
                    "Key: ${issue.key}\n" +
                    "Reporter: ${issue.reporter.name}\n" +
                    "Resolution: ${issue.resolution}\n" +
                    "Status: ${request.status}")
            .enabled()
            .build();

    // The third test reads this response at index 1 of the search results.
    @Fixture
    private static CannedResponseFixture cannedResponseWithUrl = CannedResponseFixture
            .createCannedResponse(project)
            .withCreator(admin)
            .withTitle("With URL")
            .withText("URL: ${request.url}")
            .enabled()
            .build();

    // Written once in setUpClass and read by every test and by tearDownClass.
    private static String projectKey;
    private static String issueKey;

    // Turns the no-format renderer flag on around each test; the second test switches it off for
    // the site inside its own body.
    @Rule
    public TestRule rule = new FeatureFlagRule(
            backdoor.getTestkit(),
            Sets.newHashSet(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER())
    );

    private static CannedResponseSearchResourceClient searchResourceClient;

    // The issue is created while logged in as the admin, which makes the admin its reporter. The
    // description is set in a second call because createIssue here takes only the summary.
    @BeforeClass
    public static void setUpClass() throws Exception
    {
        projectKey = project.get().getProjectKey();

        IssueCreateResponse issueCreateResponse = backdoor.issues().loginAs(admin.get().getUsername()).createIssue(projectKey, ISSUE_SUMMARY);
        issueKey = issueCreateResponse.key;
        backdoor.issues().setDescription(issueKey, ISSUE_DESCRIPTION);

        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
    }

    // Removes the single issue that setUpClass created once all tests have run.
    @AfterClass
    public static void tearDownClass() throws Exception
    {
        backdoor.issues().deleteIssue(issueKey, false);
    }

    // With the no-format renderer on, the summary, resolution and status values are wrapped in
    // noformat markers, while description, key and reporter are not.
    @Test
    public void no_request_type__variables_are_replaced_when_status_is_being_used() throws Exception
    {
        searchResourceClient.asUser(admin.get());
        // Scoping the search to issueKey is what lets the issue variables resolve against the
        // created issue.
        CannedResponseSearchRestResponse search = searchResourceClient.search(
                projectKey,
                Option.none(), Option.none(), Option.none(), Option.none(), Option.none(), Option.none(), Option.some(true), Option.none(), Option.some(issueKey));

        // The expected status follows the instance's allowunassigned option: true gives "Waiting
        // for support", false gives "Waiting for Triage".
        String issueStatus = DefaultIssueStatusUtils.resolveDefaultIssueStatus(
                SDTemplateType.CLASSIC,
                backdoor.applicationProperties().getOption("jira.option.allowunassigned")
        );

        // A literal marker inside a value is backslash-escaped so it cannot close the wrapping
        // span: the summary becomes "{sd-inline-noformat}Issue *summary*
        // \{sd-inline-noformat}{sd-inline-noformat}". The reporter is written as a [~username]
        // mention.
        String summaryEscaped = StringUtils.replace(ISSUE_SUMMARY, "{sd-inline-noformat}", "\\{sd-inline-noformat}");
        String expectedAfterSubstitution =
                "Summary: " + "{sd-inline-noformat}" + summaryEscaped + "{sd-inline-noformat}\n" +
                "Description: " + ISSUE_DESCRIPTION + "\n" +
                "Key: " + issueKey + "\n" +
                "Reporter: [~" + admin.get().getUsername() + "]\n" +
                "Resolution: " + "{sd-inline-noformat}" + ISSUE_RESOLUTION + "{sd-inline-noformat}\n" +
                "Status: " + "{sd-inline-noformat}" + issueStatus + "{sd-inline-noformat}"
        ;

        // Inside the noformat span the summary keeps its asterisks and marker literally, with
        // spaces turned into &nbsp;. The description is not wrapped, so its _x_ is rendered as
        // <em>x</em>. The key link carries the raw summary as its title.
        String expectedHtmlAfterSubstitution =
                "<p>Summary: <span class=\"sd-inline-noformat\">" + ISSUE_SUMMARY.replace(" ", "&nbsp;") + "</span><br/>\n" +
                "Description: " + ISSUE_DESCRIPTION.replaceAll("_(.*)_", "<em>$1</em>") + "<br/>\n" +
                "Key: <a href=\"" + buildIssueUrl(issueKey) + "\" title=\"" + ISSUE_SUMMARY + "\" " +
                        "class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a><br/>\n" +
                "Reporter: <a href=\"" + buildUserUrl(admin.get().getUsername()) + "\" class=\"user-hover\" " +
                        "rel=\"" + admin.get().getUsername() + "\">" + admin.get().getDisplayName() + "</a><br/>\n" +
                "Resolution: <span class=\"sd-inline-noformat\">" + ISSUE_RESOLUTION.replace(" ", "&nbsp;") + "</span><br/>\n" +
                "Status: <span class=\"sd-inline-noformat\">" + issueStatus.replace(" ", "&nbsp;") + "</span></p>"
        ;

        // The many-variables response is taken to be the first result.
        CannedResponseRestResponse cannedResponseRestResponse = search.getCannedResponses().get(0);
        assertThat("All variables were correctly substituted",
                cannedResponseRestResponse.getContent().getText(),
                is(expectedAfterSubstitution)
        );

        assertThat("All variables were correctly substituted and rendered (with feature off)",
                cannedResponseRestResponse.getContent().getHtml(),
                is(expectedHtmlAfterSubstitution)
        );
    }

    @Test
    public void no_request_type__variables_are_replaced_when_status_is_being_used_no_format_render_feature_off() throws Exception
    {
        // Switched off before the search so that substitution runs without the noformat wrapping.
        backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER());

        searchResourceClient.asUser(admin.get());
        CannedResponseSearchRestResponse search = searchResourceClient.search(
                projectKey,
                Option.none(), Option.none(), Option.none(), Option.none(), Option.none(), Option.none(), Option.some(true), Option.none(), Option.some(issueKey));

        String issueStatus = DefaultIssueStatusUtils.resolveDefaultIssueStatus(
                SDTemplateType.CLASSIC,
                backdoor.applicationProperties().getOption("jira.option.allowunassigned")
        );

        // Without the renderer flag, every value is inserted as it is, so the summary keeps its
        // raw marker in the text.
        String expectedAfterSubstitution =
                "Summary: " + ISSUE_SUMMARY + "\n" +
                        "Description: " + ISSUE_DESCRIPTION + "\n" +
                        "Key: " + issueKey + "\n" +
                        "Reporter: [~" + admin.get().getUsername() + "]\n" +
                        "Resolution: " + ISSUE_RESOLUTION + "\n" +
                        "Status: " + issueStatus
                ;

        // With the flag off, the marker is rendered as a line of its own and splits the paragraph.
        // The summary loses the marker and turns *summary* into bold, giving "<p>Summary: Issue
        // <b>summary</b> </p>", then the marker line, then a new paragraph from the description
        // on. The key link's title still carries the raw summary.
        String expectedHtmlAfterSubstitution =
                "<p>Summary: " + StringUtils.remove(ISSUE_SUMMARY, "{sd-inline-noformat}").replaceAll("\\*(.*)\\*", "<b>$1</b>") + "</p>\n" +
                        "{sd-inline-noformat}\n" +
                        "<p>Description: " + ISSUE_DESCRIPTION.replaceAll("_(.*)_", "<em>$1</em>") + "<br/>\n" +
                        "Key: <a href=\"" + buildIssueUrl(issueKey) + "\" title=\"" + ISSUE_SUMMARY + "\" " +
                        "class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a><br/>\n" +
                        "Reporter: <a href=\"" + buildUserUrl(admin.get().getUsername()) + "\" class=\"user-hover\" " +
                        "rel=\"" + admin.get().getUsername() + "\">" + admin.get().getDisplayName() + "</a><br/>\n" +
                        "Resolution: " + ISSUE_RESOLUTION + "<br/>\n" +
                        "Status: " + issueStatus + "</p>"
                ;

        CannedResponseRestResponse cannedResponseRestResponse = search.getCannedResponses().get(0);
        assertThat("All variables were correctly substituted",
                cannedResponseRestResponse.getContent().getText(),
                is(expectedAfterSubstitution)
        );

        assertThat("All variables were correctly substituted and rendered (with feature off)",
                cannedResponseRestResponse.getContent().getHtml(),
                is(expectedHtmlAfterSubstitution)
        );
    }

    @Test
    public void no_request_type__url_gets_correctly_substituted() throws Exception
    {
        searchResourceClient.asUser(admin.get());
        CannedResponseSearchRestResponse search = searchResourceClient.search(
                projectKey,
                Option.none(), Option.none(), Option.none(), Option.none(), Option.none(), Option.none(), Option.some(true), Option.none(), Option.some(issueKey));

        String expectedAfterSubstitution = "URL: [" + buildIssueUrl(issueKey) + "]";

        assertThat("URL variable was correctly substituted",
                search.getCannedResponses().get(1).getContent().getText(),
                is(expectedAfterSubstitution)
        );
    }

    private String getBaseUrl() {
        return StringUtils.stripEnd(environmentData().getBaseUrl().toString(), "/");
    }

    // Expected href of the reporter's profile link in the rendered HTML.
    private String buildUserUrl(String username) {
        return getBaseUrl() + "/secure/ViewProfile.jspa?name=" + username;
    }

    // Used both for the issue-link href and for the expected ${request.url} substitution.
    private String buildIssueUrl(String issueKey) {
        return getBaseUrl() + "/browse/" + issueKey;
    }
}
