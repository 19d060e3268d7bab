/*
 * Integration tests for the canned-response search endpoint, checking how ${...} variables in a
 * response body are replaced with values from one issue and how the result is rendered to wiki
 * text and HTML. Static fixtures build four users, two projects, one customer request and five
 * canned responses. setUpClass then caches the project key, the issue key, the default status name
 * and a search client that every test reuses. Each test picks a caller, optionally switches off
 * one or more feature flags, runs a search and compares title, text and HTML against strings built
 * from fixture values and the URL helpers.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.atlassian.jira.testkit.client.rules.FeatureFlagRule;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.RequestTypeResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.UserResponse;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.atlassian.servicedesk.test.data.model.request.RequestType;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.util.SDTemplateType;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.google.common.collect.Sets;
import com.sun.jersey.api.client.ClientResponse;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.requesttype.RequestStatusMapping;
import it.com.tormevex.servicedesk.client.requesttype.WorkflowRequestTypeClient;
import it.com.tormevex.servicedesk.client.requesttype.WorkflowStatusesResponse;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.data.model.UserRole.JIRA_ADMIN;
import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static it.com.tormevex.servicedesk.rest.cannedresponses.DefaultIssueStatusUtils.resolveDefaultIssueStatus;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.junit.Assert.assertThat;

/**
 * Integration tests verifying variable substitution is done properly in the search API.
 */
@RunWith(ServiceDeskStatelessTestRunner.class)
public class CannedResponseVariableSubstitutionTest extends BaseServiceDeskIntegrationTest {

  /**
   * Class-level rule built from the shared backdoor's testkit that enables the canned responses
   * flag for the whole class. The per-test rule further down adds the substitution and rendering
   * flags on top of it.
   */
  @ClassRule
  public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(
      backdoor.getTestkit(),
      Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES())
  );

  /**
   * Each user gets a random 22-letter display name. The HTML assertions read it back through
   * get().getDisplayName(), so the expected user-link text always follows whatever was generated.
   */
  @Fixture
  private static final UserFixture jiraAdmin = UserFixture.createUser().displayName(RandomStringUtils.randomAlphabetic(22)).build();
  /**
   * Creates the main project and authors cannedResponse1; it holds admin and agent roles there.
   */
  @Fixture
  private static final UserFixture projectAdmin = UserFixture.createUser().displayName(RandomStringUtils.randomAlphabetic(22)).build();
  /**
   * Caller of almost every search and the creator of canned responses 2 to 5; it holds only the
   * agent role in the main project.
   */
  @Fixture
  private static final UserFixture agent = UserFixture.createUser().displayName(RandomStringUtils.randomAlphabetic(22)).build();
  /**
   * Raises the request, so ${issue.reporter.name} resolves to this user. Text gets the mention
   * [~username], and HTML gets a user-hover link that shows the display name.
   */
  @Fixture
  private static final UserFixture customer = UserFixture.createUser().displayName(RandomStringUtils.randomAlphabetic(22)).build();

  /**
   * Main project: projectAdmin creates it, jiraAdmin and projectAdmin are admins and agents, agent
   * is only an agent and customer only a customer.
   */
  @Fixture
  private static final SDProjectFixture project = SDProjectFixture.createProject(projectAdmin)
      .withUser(jiraAdmin, JIRA_ADMIN, ADMIN, AGENT)
      .withUser(projectAdmin, ADMIN, AGENT)
      .withUser(agent, AGENT)
      .withUser(customer, CUSTOMER)
      .build();
  /**
   * Second project whose only member is jiraAdmin. The mismatched-project test passes this
   * project's key together with the issue key of a request that lives in the main project.
   */
  @Fixture
  private static final SDProjectFixture project2 = SDProjectFixture.createProject(jiraAdmin)
      .withUser(jiraAdmin, JIRA_ADMIN, ADMIN, AGENT)
      .build();

  /**
   * The asterisks make a bold-markup marker. Inside {sd-inline-noformat} they stay literal and
   * spaces become &nbsp;, but without it they render as <b>. The issue-link title attribute always
   * carries this raw text.
   */
  private static final String ISSUE_SUMMARY = "Issue *summary*";
  /**
   * Underscores are wiki emphasis. The description is never wrapped in the noformat marker, so its
   * HTML is "Issue <em>description</em>" whether or not the no-format flag is on.
   */
  private static final String ISSUE_DESCRIPTION = "Issue _description_";
  /**
   * Resolution text expected for the request, which is never resolved. It has no spaces, so the
   * &nbsp; replacement applied to it in the HTML leaves it unchanged.
   */
  private static final String ISSUE_RESOLUTION = "Unresolved";

  /**
   * The single issue whose values every substitution test reads. Its key becomes issueKey, and
   * customer is its reporter.
   */
  @Fixture
  private static final CustomerRequestFixture request = CustomerRequestFixture.createRequest(customer, project)
      .withSummary(ISSUE_SUMMARY)
      .withDescription(ISSUE_DESCRIPTION)
      .build();

  /**
   * Uses ${issue.reporter.name}, ${issue.key} and ${issue.summary}, so one body covers
   * user-mention, issue-link and noformat-wrapped output. It is expected at index 0 of the
   * results.
   */
  @Fixture
  private static CannedResponseFixture cannedResponse1 = CannedResponseFixture.createCannedResponse(project)
      .withCreator(projectAdmin)
      .withTitle("simple")
      .withText("Hi ${issue.reporter.name},\n\nThis is a simple canned response for ${issue.key} with summary '${issue.summary}'.\n\nThanks")
      .enabled()
      .build();

  /**
   * The title holds ${issue.key} to prove that titles are never substituted. The body mixes one
   * valid variable with ${recipient.name} and ${key}, which must survive as literal text. It is
   * the only body containing "substitute", so the query-term test expects it alone. Expected at
   * index 1.
   */
  @Fixture
  private static CannedResponseFixture cannedResponse2 = CannedResponseFixture.createCannedResponse(project)
      .withCreator(agent)
      .withTitle("simple too ${issue.key}")
      .withText("simple canned response for ${issue.key} and not substitute ${recipient.name} as not an issue context or invalid ${key}")
      .enabled()
      .build();

  /**
   * Control case with no placeholders: its text and HTML must equal the stored body in every test.
   * Expected at index 2.
   */
  @Fixture
  private static CannedResponseFixture cannedResponse3 = CannedResponseFixture.createCannedResponse(project)
      .withCreator(agent)
      .withTitle("simple three")
      .withText("simple canned response with no variables")
      .enabled()
      .build();

  /**
   * Holds only ${request.url}. Expected at index 3 and checked by the URL test.
   */
  @Fixture
  private static CannedResponseFixture cannedResponse4 = CannedResponseFixture.createCannedResponse(project)
      .withCreator(agent)
      .withTitle("With url")
      .withText("This is the url: ${request.url}")
      .enabled()
      .build();

  /**
   * Six variables, one per line, so the many-variables tests cover each kind of value at once.
   * Each newline becomes "<br/>\n" in the rendered HTML. Expected at index 4.
   */
  @Fixture
  private static CannedResponseFixture cannedResponse5 = CannedResponseFixture.createCannedResponse(project)
      .withCreator(agent)
      .withTitle("Many variables")
      .withText(
          "Summary: ${issue.summary}\n" +
              "Description: ${issue.description}\n" +
              "Key: ${issue.key}\n" +
              "Reporter: ${issue.reporter.name}\n" +
              "Resolution: ${issue.resolution}\n" +
              "Status: ${request.status}"
      )
      .enabled()
      .build();

  /**
   * Key of the main project, cached in setUpClass and passed as the first search argument.
   */
  private static String projectKey;
  /**
   * Key of the request's issue, cached in setUpClass. It is passed as the last search argument and
   * embedded in the expected text and links.
   */
  private static String issueKey;
  /**
   * Name of the issue's default workflow status. The many-variables tests map it to a
   * customer-facing name.
   */
  private static String issueStatus;

  /**
   * One client shared by all tests. Each test sets its caller with asUser before searching, so no
   * test depends on the caller left by an earlier one.
   */
  private static CannedResponseSearchResourceClient searchResourceClient;

  // Update this manually if new features are needed on the tests
  @Rule
  public TestRule rule = new FeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(
      SDIntegrationTestFeatureFlags.CANNED_RESPONSES_VARIABLE_SUBSTITUTION(),
      SDIntegrationTestFeatureFlags.RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE(),
      SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER()
  ));

  /**
   * Runs once before any test. It calls get() on the project and request fixtures, so those
   * fixtures must already be built by the runner.
   */
  @BeforeClass
  public static void setUpClass() throws Exception {
    // Read from the built fixture and reused as the default search project.
    projectKey = project.get().getProjectKey();
    // The issue key is only known after the request fixture is created, so it is read here rather
    // than declared as a constant.
    issueKey = request.get().getIssueKey();
    // The default status name is computed from the classic template type and the live
    // "jira.option.allowunassigned" option rather than hard-coded. The status-mapping helper must
    // match it exactly.
    issueStatus = resolveDefaultIssueStatus(SDTemplateType.CLASSIC, backdoor.applicationProperties().getOption("jira.option.allowunassigned"));
    // Built from the test environment's data, which also supplies the base URL used by the link
    // helpers below.
    searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
  }

  /**
   * Baseline with all three per-test flags on. It checks the substituted text and rendered HTML of
   * the first three responses.
   */
  @Test
  public void search__with_variable_substitution() throws Exception {
    // Searches run as agent, the creator of most responses and an agent of the main project.
    searchResourceClient.asUser(agent.get());

    // Arguments are positional. Here the eighth is some(true) to request substitution and the
    // tenth carries the issue key that supplies the values; every other filter is none().
    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    // All five responses come back, so substitution changes only the content, not which responses
    // match.
    assertThat("Total hits is 5", search.getTotalHits(), is(5L));
    assertThat("Have 5 results now", search.getCannedResponses(), hasSize(5));

    String customerUrl = buildUserUrl(customer.get().getUsername());
    String issueUrl = buildIssueUrl(issueKey);

    // In text the reporter becomes [~username] and the summary is wrapped in {sd-inline-noformat}
    // markers. In HTML the key becomes an issue link titled with the raw summary, and the summary
    // sits in a span as "Issue&nbsp;*summary*", so it is not bold. Single quotes are escaped to
    // &#39;.
    assertCannedResponseContent(
        cannedResponse1,
        search.getCannedResponses().get(0),
        "Hi [~" + customer.get().getUsername() + "],\n\n" +
            "This is a simple canned response for " + issueKey + " with summary '{sd-inline-noformat}" + ISSUE_SUMMARY + "{sd-inline-noformat}'.\n\n" +
            "Thanks",
        "<p>Hi <a href=\"" + customerUrl + "\" class=\"user-hover\" rel=\"" + customer.get().getUsername() + "\">" + customer.get().getDisplayName() + "</a>,</p>\n\n" +
            "<p>This is a simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "with summary &#39;<span class=\"sd-inline-noformat\">" + ISSUE_SUMMARY.replace(" ", "&nbsp;") + "</span>&#39;.</p>\n\n" +
            "<p>Thanks</p>"
    );

    // Only ${issue.key} is replaced. The unknown ${recipient.name} and ${key} stay verbatim in
    // both text and HTML.
    assertCannedResponseContent(
        cannedResponse2,
        search.getCannedResponses().get(1),
        "simple canned response for " + issueKey + " and not substitute ${recipient.name} as not an issue context or invalid ${key}",
        "<p>simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "and not substitute ${recipient.name} as not an issue context or invalid ${key}</p>"
    );

    // No variables, so the text is the plain body and the HTML is that body in one paragraph.
    assertCannedResponseContent(
        cannedResponse3,
        search.getCannedResponses().get(2),
        "simple canned response with no variables",
        "<p>simple canned response with no variables</p>"
    );
  }

  /**
   * Same search as the baseline, with the no-format renderer flag switched off for the site first.
   */
  @Test
  public void search__with_variable_substitutionno_format_render_feature_off() throws Exception {
    // Must run before the search, since the flag is read when the response is rendered.
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER());
    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    assertThat("Total hits is 5", search.getTotalHits(), is(5L));
    assertThat("Have 5 results now", search.getCannedResponses(), hasSize(5));

    String customerUrl = buildUserUrl(customer.get().getUsername());
    String issueUrl = buildIssueUrl(issueKey);

    // Without the flag the summary is inserted bare, so its asterisks render as bold. The regex
    // turns "Issue *summary*" into "Issue <b>summary</b>". The issue-link title still carries the
    // raw summary.
    assertCannedResponseContent(
        cannedResponse1,
        search.getCannedResponses().get(0),
        "Hi [~" + customer.get().getUsername() + "],\n\n" +
            "This is a simple canned response for " + issueKey + " with summary '" + ISSUE_SUMMARY + "'.\n\n" +
            "Thanks",
        "<p>Hi <a href=\"" + customerUrl + "\" class=\"user-hover\" rel=\"" + customer.get().getUsername() + "\">" + customer.get().getDisplayName() + "</a>,</p>\n\n" +
            "<p>This is a simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "with summary &#39;" + ISSUE_SUMMARY.replaceAll("\\*(.*)\\*", "<b>$1</b>") + "&#39;.</p>\n\n" +
            "<p>Thanks</p>"
    );

    // Unknown placeholders do not depend on the no-format flag and still render as literal text.
    assertCannedResponseContent(
        cannedResponse2,
        search.getCannedResponses().get(1),
        "simple canned response for " + issueKey + " and not substitute ${recipient.name} as not an issue context or invalid ${key}",
        "<p>simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "and not substitute ${recipient.name} as not an issue context or invalid ${key}</p>"
    );

    assertCannedResponseContent(
        cannedResponse3,
        search.getCannedResponses().get(2),
        "simple canned response with no variables",
        "<p>simple canned response with no variables</p>"
    );
  }

  /**
   * Switches off the flag that makes the renderer respect ${...} variable syntax, while leaving
   * the no-format flag on.
   */
  @Test
  public void search__with_variable_substitution_without_render_consider_variables_feature() throws Exception {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE());
    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    assertThat("Total hits is 5", search.getTotalHits(), is(5L));
    assertThat("Have 5 results now", search.getCannedResponses(), hasSize(5));

    String customerUrl = buildUserUrl(customer.get().getUsername());
    String issueUrl = buildIssueUrl(issueKey);

    // Response 1 matches the baseline, because every placeholder in it is replaced before
    // rendering and none are left for the renderer to parse.
    assertCannedResponseContent(
        cannedResponse1,
        search.getCannedResponses().get(0),
        "Hi [~" + customer.get().getUsername() + "],\n\n" +
            "This is a simple canned response for " + issueKey + " with summary '{sd-inline-noformat}" + ISSUE_SUMMARY + "{sd-inline-noformat}'.\n\n" +
            "Thanks",
        "<p>Hi <a href=\"" + customerUrl + "\" class=\"user-hover\" rel=\"" + customer.get().getUsername() + "\">" + customer.get().getDisplayName() + "</a>,</p>\n\n" +
            "<p>This is a simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "with summary &#39;<span class=\"sd-inline-noformat\">" + ISSUE_SUMMARY.replace(" ", "&nbsp;") + "</span>&#39;.</p>\n\n" +
            "<p>Thanks</p>"
    );

    // The leftover placeholders are now parsed as wiki markup. Each {...} after a dollar sign
    // breaks out of the paragraph, giving "$</p>\n{recipient.name}\n<p>" and a trailing
    // "$</p>\n{key}" with no closing paragraph tag. The text form is unchanged.
    assertCannedResponseContent(
        cannedResponse2,
        search.getCannedResponses().get(1),
        "simple canned response for " + issueKey + " and not substitute ${recipient.name} as not an issue context or invalid ${key}",
        "<p>simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "and not substitute $</p>\n{recipient.name}\n<p> as not an issue context or invalid $</p>\n{key}"
    );

    assertCannedResponseContent(
        cannedResponse3,
        search.getCannedResponses().get(2),
        "simple canned response with no variables",
        "<p>simple canned response with no variables</p>"
    );
  }

  /**
   * Both rendering flags off: the bold summary of the no-format case combined with the split
   * paragraphs of the variable-format case.
   */
  @Test
  public void search__with_variable_substitution_without_render_consider_variables_and_no_format_render_feature() throws Exception {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.RENDERER_CONSIDER_VARIABLE_FORMAT_FEATURE());
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER());
    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    assertThat("Total hits is 5", search.getTotalHits(), is(5L));
    assertThat("Have 5 results now", search.getCannedResponses(), hasSize(5));

    String customerUrl = buildUserUrl(customer.get().getUsername());
    String issueUrl = buildIssueUrl(issueKey);

    // The summary is inserted without noformat markers, so the HTML shows "Issue <b>summary</b>".
    assertCannedResponseContent(
        cannedResponse1,
        search.getCannedResponses().get(0),
        "Hi [~" + customer.get().getUsername() + "],\n\n" +
            "This is a simple canned response for " + issueKey + " with summary '" + ISSUE_SUMMARY + "'.\n\n" +
            "Thanks",
        "<p>Hi <a href=\"" + customerUrl + "\" class=\"user-hover\" rel=\"" + customer.get().getUsername() + "\">" + customer.get().getDisplayName() + "</a>,</p>\n\n" +
            "<p>This is a simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "with summary &#39;" + ISSUE_SUMMARY.replaceAll("\\*(.*)\\*", "<b>$1</b>") + "&#39;.</p>\n\n" +
            "<p>Thanks</p>"
    );

    // Same split-paragraph HTML as when only the variable-format flag is off.
    assertCannedResponseContent(
        cannedResponse2,
        search.getCannedResponses().get(1),
        "simple canned response for " + issueKey + " and not substitute ${recipient.name} as not an issue context or invalid ${key}",
        "<p>simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "and not substitute $</p>\n{recipient.name}\n<p> as not an issue context or invalid $</p>\n{key}"
    );

    assertCannedResponseContent(
        cannedResponse3,
        search.getCannedResponses().get(2),
        "simple canned response with no variables",
        "<p>simple canned response with no variables</p>"
    );
  }

  /**
   * The fourth argument is a query term. Only response 2 contains "substitute", so exactly one hit
   * is expected, and it is still substituted.
   */
  @Test
  public void search__with_variable_substitution_and_query_term() throws Exception {
    searchResourceClient.asUser(agent.get());

    // The query filter and substitution work together: filtering decides which responses return,
    // and substitution decides their content.
    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), some("substitute"), none(), none(), none(), some(true), none(), some(issueKey));

    assertThat("Total hits is 1", search.getTotalHits(), is(1L));
    assertThat("Have 1 results now", search.getCannedResponses(), hasSize(1));

    String issueUrl = buildIssueUrl(issueKey);

    assertCannedResponseContent(
        cannedResponse2,
        search.getCannedResponses().get(0),
        "simple canned response for " + issueKey + " and not substitute ${recipient.name} as not an issue context or invalid ${key}",
        "<p>simple canned response for <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a> " +
            "and not substitute ${recipient.name} as not an issue context or invalid ${key}</p>"
    );
  }

  /**
   * Substitution is set to some(false) while an issue key is still passed. The key must have no
   * effect on the content.
   */
  @Test
  public void search__without_variable_substitution_but_include_issue_key_that_gets_ignored() throws Exception {
    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(false), none(), some(issueKey));

    assertThat("Total hits is 5", search.getTotalHits(), is(5L));
    assertThat("Have 5 results now", search.getCannedResponses(), hasSize(5));
    // Each response must come back exactly as stored, in both text and HTML, with an unchanged
    // title.
    assertCannedResponseContentWithoutSubstitution(cannedResponse1, search.getCannedResponses().get(0));
    assertCannedResponseContentWithoutSubstitution(cannedResponse2, search.getCannedResponses().get(1));
    assertCannedResponseContentWithoutSubstitution(cannedResponse3, search.getCannedResponses().get(2));
  }

  /**
   * Expects the same unchanged content when neither substitution nor an issue key is requested.
   */
  @Test
  public void search__without_variable_substitution_and_no_issue_key() throws Exception {
    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(false), none(), none());

    assertThat("Total hits is 5", search.getTotalHits(), is(5L));
    assertThat("Have 5 results now", search.getCannedResponses(), hasSize(5));
    assertCannedResponseContentWithoutSubstitution(cannedResponse1, search.getCannedResponses().get(0));
    assertCannedResponseContentWithoutSubstitution(cannedResponse2, search.getCannedResponses().get(1));
    assertCannedResponseContentWithoutSubstitution(cannedResponse3, search.getCannedResponses().get(2));
  }

  /**
   * Turns off the substitution flag itself while still asking for substitution. The request is
   * accepted and the content is not substituted.
   */
  @Test
  public void search__with_variable_substitution_but_feature_disabled() throws Exception {
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.CANNED_RESPONSES_VARIABLE_SUBSTITUTION());
    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    assertThat("Total hits is 5", search.getTotalHits(), is(5L));
    assertThat("Have 5 results now", search.getCannedResponses(), hasSize(5));

    // The text equals the stored body. The HTML keeps the placeholders intact, with apostrophes
    // escaped as &#39;.
    assertCannedResponseContent(
        cannedResponse1,
        search.getCannedResponses().get(0),
        cannedResponse1.get().getContent().getText(),
        "<p>Hi ${issue.reporter.name},</p>\n\n<p>This is a simple canned response for ${issue.key} with summary &#39;${issue.summary}&#39;.</p>\n\n<p>Thanks</p>"
    );

    assertCannedResponseContent(
        cannedResponse2,
        search.getCannedResponses().get(1),
        cannedResponse2.get().getContent().getText(),
        "<p>simple canned response for ${issue.key} and not substitute ${recipient.name} as not an issue context or invalid ${key}</p>"
    );

    // Response 3 has no variables, so its stored HTML is expected unchanged.
    assertCannedResponseContentWithoutSubstitution(cannedResponse3, search.getCannedResponses().get(2));
  }

  /**
   * Asking for substitution without an issue key is rejected. searchExpectingError expects HTTP
   * 400, and the reason key in the error body is checked.
   */
  @Test
  public void search__with_variable_substitution_but_no_issue_key_error() throws Exception {
    searchResourceClient.asUser(agent.get());

    ErrorCollectionResponse errorCollectionResponse = searchResourceClient.searchExpectingError(
        projectKey,
        none(), none(), none(), none(), none(), none(), some(true), none(), none(),
        400
    );

    assertThat(
        "Malformed request error if no issue key when request substitution",
        errorCollectionResponse.getReasonKey(),
        is("sd.cannedresponses.unexpected.error")
    );
  }

  @Test
  public void search__with_variable_substitution_but_incorrect_project_for_issue_error() throws Exception {
    // jiraAdmin is the only member of project2, so it is the caller allowed to search there.
    searchResourceClient.asUser(jiraAdmin.get());

    // The issue belongs to the main project while the project key is project2's, and this mismatch
    // must produce a 400.
    ErrorCollectionResponse errorCollectionResponse = searchResourceClient.searchExpectingError(
        project2.get().getProjectKey(),
        none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey),
        400
    );

    assertThat(
        "Malformed request error if issue's project does not agree with project key when substitution requested",
        errorCollectionResponse.getReasonKey(),
        is("sd.cannedresponses.unexpected.error")
    );
  }

  /**
   * The URL variable becomes a bracketed wiki link "[url]" in text and an external nofollow link
   * in HTML.
   */
  @Test
  public void replace_variables__url_variable_is_replaced_correctly() throws Exception {
    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    // Index 3 is cannedResponse4, the only body using ${request.url}.
    CannedResponseRestResponse cannedResponseRestResponse = search.getCannedResponses().get(3);

    // Points at the customer portal view of the issue. For example, portal 7 and key "ABC-1" give
    // base + "/servicedesk/customer/portal/7/ABC-1?sda_source=markup-variable".
    String requestUrl = buildRequestUrl(project.get().getPortalId(), issueKey);

    assertThat(
        "Generated Text contains the expected URL",
        cannedResponseRestResponse.getContent().getText(),
        is("This is the url: [" + requestUrl + "]")
    );

    assertThat(
        "Generated HTML contains the expected URL",
        cannedResponseRestResponse.getContent().getHtml(),
        is("<p>This is the url: <a href=\"" + requestUrl + "\" class=\"external-link\" rel=\"nofollow\">" + requestUrl + "</a></p>")
    );
  }

  /**
   * Checks all six variables of response 5. ${request.status} must show the customer-facing status
   * name set up here, not the workflow status name.
   */
  @Test
  public void replace_variables__response_with_many_variables_gets_replaced_correctly() throws Exception {
    // The mapping is created before the search so that ${request.status} resolves to this name
    // during substitution.
    String customerStatus = "Customer Status on Portal";
    createCustomerStatusNameMapping(
        RequestType.GET_IT_HELP.getName(),
        issueStatus,
        customerStatus
    );

    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    // Index 4 is cannedResponse5.
    CannedResponseRestResponse cannedResponseRestResponse = search.getCannedResponses().get(4);

    // Summary, resolution and status are wrapped in noformat markers. Description and key are
    // inserted bare, and the reporter becomes a user mention.
    String expectedTextAfterSubstitution = "Summary: {sd-inline-noformat}" + ISSUE_SUMMARY + "{sd-inline-noformat}\n" +
        "Description: " + ISSUE_DESCRIPTION + "\n" +
        "Key: " + issueKey + "\n" +
        "Reporter: [~" + customer.get().getUsername() + "]\n" +
        "Resolution: {sd-inline-noformat}" + ISSUE_RESOLUTION + "{sd-inline-noformat}\n" +
        "Status: {sd-inline-noformat}" + customerStatus + "{sd-inline-noformat}";

    String customerUrl = buildUserUrl(customer.get().getUsername());
    String issueUrl = buildIssueUrl(issueKey);

    // Values inside the noformat span have spaces turned into &nbsp;, e.g. "Customer Status on
    // Portal" becomes "Customer&nbsp;Status&nbsp;on&nbsp;Portal". The description alone is
    // rendered as wiki markup.
    String expectedHtmlAfterSubstitution = "<p>" +
        "Summary: <span class=\"sd-inline-noformat\">" + ISSUE_SUMMARY.replace(" ", "&nbsp;") + "</span><br/>\n" +
        "Description: " + ISSUE_DESCRIPTION.replaceAll("_(.*)_", "<em>$1</em>") + "<br/>\n" +
        "Key: <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a><br/>\n" +
        "Reporter: <a href=\"" + customerUrl + "\" class=\"user-hover\" rel=\"" + customer.get().getUsername() + "\">" + customer.get().getDisplayName() + "</a><br/>\n" +
        "Resolution: <span class=\"sd-inline-noformat\">" + ISSUE_RESOLUTION.replace(" ", "&nbsp;") + "</span><br/>\n" +
        "Status: <span class=\"sd-inline-noformat\">" + customerStatus.replace(" ", "&nbsp;") + "</span>" +
        "</p>";

    assertThat(
        "Canned Response had all of its variables properly substituted on Text mode",
        cannedResponseRestResponse.getContent().getText(),
        is(expectedTextAfterSubstitution)
    );

    assertThat(
        "Canned Response had all of its variables properly substituted on HTML mode",
        cannedResponseRestResponse.getContent().getHtml(),
        is(expectedHtmlAfterSubstitution)
    );
  }

  /**
   * Same six variables with the no-format flag off. Values are inserted bare, so the summary
   * renders bold, and resolution and status appear as plain text without spans.
   */
  @Test
  public void replace_variables__response_with_many_variables_gets_replaced_correctlyno_format_render_feature_off() throws Exception {
    // Switched off before creating the mapping and searching, so rendering runs with the flag
    // already off.
    backdoor.darkFeatures().disableForSite(SDIntegrationTestFeatureFlags.NO_FORMAT_RENDERER());

    String customerStatus = "Customer Status on Portal";
    createCustomerStatusNameMapping(
        RequestType.GET_IT_HELP.getName(),
        issueStatus,
        customerStatus
    );

    searchResourceClient.asUser(agent.get());

    CannedResponseSearchRestResponse search = searchResourceClient.search(projectKey, none(), none(), none(), none(), none(), none(), some(true), none(), some(issueKey));

    CannedResponseRestResponse cannedResponseRestResponse = search.getCannedResponses().get(4);

    // No noformat markers appear in the text; each value is inserted as is.
    String expectedTextAfterSubstitution = "Summary: " + ISSUE_SUMMARY + "\n" +
        "Description: " + ISSUE_DESCRIPTION + "\n" +
        "Key: " + issueKey + "\n" +
        "Reporter: [~" + customer.get().getUsername() + "]\n" +
        "Resolution: " + ISSUE_RESOLUTION + "\n" +
        "Status: " + customerStatus;

    String customerUrl = buildUserUrl(customer.get().getUsername());
    String issueUrl = buildIssueUrl(issueKey);

    // The summary regex gives "Issue <b>summary</b>", and the description still gets <em>, exactly
    // as in the flag-on variant.
    String expectedHtmlAfterSubstitution = "<p>" +
        "Summary: " + ISSUE_SUMMARY.replaceAll("\\*(.*)\\*", "<b>$1</b>") + "<br/>\n" +
        "Description: " + ISSUE_DESCRIPTION.replaceAll("_(.*)_", "<em>$1</em>") + "<br/>\n" +
        "Key: <a href=\"" + issueUrl + "\" title=\"" + ISSUE_SUMMARY + "\" class=\"issue-link\" data-issue-key=\"" + issueKey + "\">" + issueKey + "</a><br/>\n" +
        "Reporter: <a href=\"" + customerUrl + "\" class=\"user-hover\" rel=\"" + customer.get().getUsername() + "\">" + customer.get().getDisplayName() + "</a><br/>\n" +
        "Resolution: " + ISSUE_RESOLUTION + "<br/>\n" +
        "Status: " + customerStatus +
        "</p>";

    assertThat(
        "Canned Response had all of its variables properly substituted on Text mode",
        cannedResponseRestResponse.getContent().getText(),
        is(expectedTextAfterSubstitution)
    );

    assertThat(
        "Canned Response had all of its variables properly substituted on HTML mode",
        cannedResponseRestResponse.getContent().getHtml(),
        is(expectedHtmlAfterSubstitution)
    );
  }

  /**
   * Builds the expected values from the fixture's own stored text and HTML. A response therefore
   * counts as unsubstituted only when both equal what was saved.
   */
  private static void assertCannedResponseContentWithoutSubstitution(CannedResponseFixture originalFixture, CannedResponseRestResponse cannedResponseRestResponse) {
    assertCannedResponseContent(
        originalFixture,
        cannedResponseRestResponse,
        originalFixture.get().getContent().getText(),
        originalFixture.get().getContent().getHtml()
    );
  }

  /**
   * Shared check for one search result. The title must equal the stored title even when it holds a
   * placeholder, the content must be non-null, and then the text and HTML must match exactly.
   */
  private static void assertCannedResponseContent(
      CannedResponseFixture originalFixture,
      CannedResponseRestResponse cannedResponseRestResponse,
      String expectedText,
      String expectedHtml
  ) {
    assertThat(
        "Title must not be substituted at all",
        cannedResponseRestResponse.getTitle(),
        is(originalFixture.get().getTitle())
    );

    // Comes before the text and HTML checks, so a missing content object fails with this message
    // rather than on the getContent() calls below.
    assertThat(
        "Content is valid",
        cannedResponseRestResponse.getContent(),
        notNullValue()
    );

    assertThat(
        "Text is returned as we expected",
        cannedResponseRestResponse.getContent().getText(),
        is(expectedText)
    );


    assertThat(
        "HTML is returned as we expected",
        cannedResponseRestResponse.getContent().getHtml(),
        is(expectedHtml)
    );
  }


  /* HELPERS */

  private String getBaseUrl() {
    return StringUtils.stripEnd(environmentData().getBaseUrl().toString(), "/");
  }

  private String buildRequestUrl(Long portalId, String issueKeyForUrl) {
    // Expected target of ${request.url}: portal id and issue key as path segments plus a fixed
    // sda_source query parameter.
    return getBaseUrl() + "/servicedesk/customer/portal/" + portalId + "/" + issueKeyForUrl + "?sda_source=markup-variable";
  }

  private String buildUserUrl(String username) {
    // Profile link as rendered for a user mention. For example, username "bob" gives base +
    // "/secure/ViewProfile.jspa?name=bob"; the name is appended without URL encoding.
    return getBaseUrl() + "/secure/ViewProfile.jspa?name=" + username;
  }

  private String buildIssueUrl(String issueKeyForUrl) {
    // Browse link used as the href of every rendered issue key.
    return getBaseUrl() + "/browse/" + issueKeyForUrl;
  }

  /**
   * Gives one workflow status a customer-facing name for a request type of the main project. It
   * looks up the request type by name, reads its workflow statuses as jiraAdmin, builds a mapping
   * for each status whose original name matches, and posts the mappings back. It throws
   * IllegalStateException when no request type has the given name.
   */
  private void createCustomerStatusNameMapping(String requestTypeName, String originalName, String customerStatusName) {
    // Find the Request Type

    List<RequestTypeResponse> requestTypes = project.get().getRequestTypeResponses();
    // Matching is exact and case-sensitive; if several request types share the name, the first one
    // in the list is used.
    Optional<RequestTypeResponse> request = requestTypes.stream().filter(r -> r.getName().equals(requestTypeName)).findFirst();

    if (!request.isPresent()) {
      throw new IllegalStateException("Could not find a Request Type named " + requestTypeName + " for test project");
    }

    // Identifies the request type in both the read and the write of workflow statuses.
    Long defaultRequestId = request.get().getId();

    // Set the custom Customer Status

    WorkflowRequestTypeClient wrtClient = backdoor.workflowRequestTypeClient();
    // Status calls run as jiraAdmin, using the fixture's credentials.
    wrtClient.as(jiraAdmin.get().getUsername(), jiraAdmin.get().getPassword());

    // The request type id is passed as a String here but as a Long to postWorkflowStatuses.
    Either<ClientResponse, WorkflowStatusesResponse> workflowStatusesResponse = wrtClient.getWorkflowStatuses(projectKey, defaultRequestId + "");
    // The Right side holds the parsed statuses. The code assumes that side is present and never
    // looks at a Left ClientResponse.
    WorkflowStatusesResponse workflowStatuses = workflowStatusesResponse.right().get();

    // Keeps statuses whose original name equals originalName exactly, and gives each a new mapping
    // with the same id and original name plus the customer name. If none match, an empty list is
    // posted.
    List<RequestStatusMapping> requestStatusMappings = workflowStatuses.getStatuses().stream().filter(s ->
        s.getOriginal().equals(originalName)
    ).map(s ->
        new RequestStatusMapping(s.getId(), s.getOriginal(), customerStatusName)
    ).collect(Collectors.toList());

    // Sends the mappings for this project and request type; the search that follows then reads the
    // new name.
    wrtClient.postWorkflowStatuses(projectKey, defaultRequestId, requestStatusMappings);
  }
}
