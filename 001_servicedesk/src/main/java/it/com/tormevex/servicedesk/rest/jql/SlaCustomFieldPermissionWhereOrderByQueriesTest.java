/*
 * Checks who may search on the "Time to resolution" SLA field through the search REST endpoint,
 * against a base dataset restored once per class. Fixtures set up a service desk project with an
 * admin, an agent and a Jira user who holds only the customer role, plus one request raised by
 * that customer. before() adds a portal-only customer through public signup, and after() removes
 * that customer and an extra Jira project. Each where and order-by check logs the search client in
 * as each user in turn. The Jira customer gets 400, or no issues when validation is skipped; the
 * portal customer gets 302 either way; the agent and admin see the request.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.functest.framework.LoginAs;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.runner.fixtures.CustomerRequestFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;

import io.atlassian.fugue.Option;
import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.backdoor.CustomerWebClient;
import it.com.tormevex.servicedesk.backdoor.SignupBackdoorClient;
import it.com.tormevex.servicedesk.data.restore.CoreAndJSDBaseDataset;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static com.atlassian.servicedesk.test.data.model.UserRole.ADMIN;
import static com.atlassian.servicedesk.test.data.model.UserRole.AGENT;
import static com.atlassian.servicedesk.test.data.model.UserRole.CUSTOMER;
import static com.atlassian.servicedesk.test.data.model.UserRole.JIRA_ADMIN;
import static io.atlassian.fugue.hamcrest.EitherMatchers.isRight;
import static it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils.createBackdoor;
import static java.lang.String.format;
import static org.apache.commons.lang.RandomStringUtils.randomAlphabetic;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;

@Category({CanAffectOtherTests.class})
@LoginAs(user = "admin")
public class SlaCustomFieldPermissionWhereOrderByQueriesTest extends AbstractServiceDeskCustomFieldSearcherTest
{
    // Restores the base dataset once for the whole class rather than before each test.
    @ClassRule
    public static TestRule dateRestoreOnceRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(createBackdoor(), CoreAndJSDBaseDataset.INSTANCE));

    @Fixture
    private UserFixture admin = UserFixture.createUser().build();

    @Fixture
    private UserFixture agent = UserFixture.createUser().build();

    @Fixture
    private UserFixture internalCustomerJiraUser = UserFixture.createUser().build();

    // The admin holds the agent, service desk admin and Jira admin roles, while the third user is
    // only a customer, the user whose validated searches are expected to be refused.
    @Fixture
    private SDProjectFixture projectFixture =
            SDProjectFixture.createProject(admin)
                    .withUser(admin, AGENT, ADMIN, JIRA_ADMIN)
                    .withUser(agent, AGENT)
                    .withUser(internalCustomerJiraUser, CUSTOMER)
                    .build();

    // Raised by the customer-only user, so this is the issue the agent and admin searches must
    // return and the customer's unvalidated search must not.
    @Fixture
    private CustomerRequestFixture customerRequestFixture = CustomerRequestFixture.
            createRequest(internalCustomerJiraUser, projectFixture)
            .withSummary(randomAlphabetic(10))
            .withDescription(randomAlphabetic(100))
            .build();

    // Set in before() and read both by the checks and by after() for cleanup.
    private String jiraProjectKey;
    private String customerEmail;
    private String customerPassword;

    @Before
    public void before()
    {
        SignupBackdoorClient signupBackdoorClient = serviceDeskBackdoor.signupBackdoorClient();
        CustomerWebClient backdoorCustomerClient = serviceDeskBackdoor.customerWebClient();
        // One random string is both the password and the local part of the email, and it is passed
        // twice to the portal signup.
        String password = customerPassword = randomAlphabetic(6);
        customerEmail = password + "@example.com";
        jiraProjectKey = randomAlphabetic(7).toUpperCase();
        // A separate Jira project led by the customer-only user; its random seven-letter key is
        // kept so after() can delete it.
        backdoor.project().addProject("JIRA " + randomAlphabetic(10), jiraProjectKey, internalCustomerJiraUser.get().getUsername());

        // Both backdoor clients act as admin for the signup settings and the portal signup that
        // follow.
        signupBackdoorClient.as("admin", "admin");
        signupBackdoorClient.enableGlobalSignup();
        signupBackdoorClient.enablePublicSignUp(projectFixture.get().getProjectId());
        backdoorCustomerClient.as("admin", "admin");
        // Signup returns an Either, and a right holding Unit counts as success, so setup fails
        // here if the portal customer was not created.
        assertThat(
                backdoorCustomerClient.signupUserPortal(projectFixture.get().getPortalId(),
                        customerEmail, password, customerPassword, Option.some("")),
                isRight(is(Unit.Unit())));
    }

    @After
    public void after()
    {
        backdoor.project().deleteProject(jiraProjectKey);
        // The portal customer is deleted by email, the same value used to log the search client in
        // as that customer.
        backdoor.usersAndGroups().deleteUser(customerEmail);
    }

    @Test
    public void testSlaWhereClausesForLucene()
    {
        testWhereClauses();
    }

    @Test
    public void testSlaOrderByClausesForLucene()
    {
        testOrderByClauses();
    }

    @Override
    protected void testWhereClauses()
    {
        // Matches issues in the service desk project whose Time to resolution SLA is not breached.
        String jql = format("project = %s and \"Time to resolution\" != breached()", projectFixture.get().getProjectKey());

        backdoor.search().loginAs(internalCustomerJiraUser.get().getUsername(),
                internalCustomerJiraUser.get().getPassword());

        // With validation on, the customer-only Jira user is rejected with 400; with validation
        // skipped the query runs but must return nothing, since no expected keys are passed.
        assertSearchResponse(jql, 400);
        assertSearchContainsOnlySkipValidation(jql);

        backdoor.search().loginAs(customerEmail, customerPassword);
        // The portal-only customer gets a 302 redirect in both modes instead of a search result.
        assertSearchResponse(jql, 302);
        assertSearchResponseSkipValidation(jql, 302);

        // Key of the first issue in the project, expected alongside the fixture request's key in
        // the agent and admin results.
        String issueOneKey = projectFixture.get().getProjectKey() + "-1";

        assertSearchContainsOnlyAsUser(agent.get().getUsername(), agent.get().getPassword(), jql, issueOneKey, customerRequestFixture.get().getIssueKey());
        assertSearchContainsOnlyAsUser(admin.get().getUsername(), admin.get().getPassword(), jql, issueOneKey, customerRequestFixture.get().getIssueKey());
    }

    @Override
    protected void testOrderByClauses()
    {
        // Limited to the single fixture request, so the order check shows that sorting on the SLA
        // field is accepted for each user rather than testing a real ordering.
        String jql = format("issuekey = %s ORDER BY \"Time to resolution\"", customerRequestFixture.get().getIssueKey());

        backdoor.search().loginAs(internalCustomerJiraUser.get().getUsername(),
                internalCustomerJiraUser.get().getPassword());

        assertSearchResponse(jql, 400);
        assertSearchContainsOnlySkipValidation(jql);

        backdoor.search().loginAs(customerEmail, customerPassword);
        assertSearchResponse(jql, 302);
        assertSearchResponseSkipValidation(jql, 302);

        assertSearchContainsInOrderAsUser(agent.get().getUsername(), agent.get().getPassword(), jql, customerRequestFixture.get().getIssueKey());
        assertSearchContainsInOrderAsUser(admin.get().getUsername(), admin.get().getPassword(), jql, customerRequestFixture.get().getIssueKey());
    }

    // Searches as whichever user the search client is logged in as, with validation off; called
    // with no expected keys, it passes only on an empty result.
    private void assertSearchContainsOnlySkipValidation(String jql, String... expectedIssueKeys)
    {
        final SearchResult searchResult = backdoor.search().postSearch
                (new SearchRequest().jql(jql).validateQuery(false));

        // Keys are gathered into a set, so duplicate hits collapse before the comparison.
        Set<String> foundIssueKeys = searchResult.issues
                .stream()
                .map(i -> i.key).collect(Collectors.toSet());

        assertThat("Actual search result " + foundIssueKeys + " did not match",
                foundIssueKeys, containsInAnyOrder(expectedIssueKeys)
        );
    }

    // Checks only the HTTP status code of an unvalidated search, used where an error or redirect
    // is expected.
    private void assertSearchResponseSkipValidation(String jql, int responseCode)
    {
        Response response = backdoor.search().postSearchResponse
                (new SearchRequest().jql(jql).validateQuery(false));

        assertThat(response.statusCode, is(responseCode));
    }
}
