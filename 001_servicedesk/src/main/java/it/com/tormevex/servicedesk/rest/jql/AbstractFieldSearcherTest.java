/*
 * Base class for JQL searcher integration tests. Subclasses supply where-clause and order-by
 * checks, and the helpers here run a query through the backdoor search client and assert on the
 * issue keys it returns. The plain helpers search with the client as given, while the AsUser
 * variants log in first, so results reflect that user's visibility. Key comparison is delegated to
 * JqlSearchUtils; assertSearchResponse checks only the status code, so rejected queries can be
 * tested.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.functest.framework.BaseJiraFuncTest;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;

import org.hamcrest.Matchers;
import org.junit.Assert;

public abstract class AbstractFieldSearcherTest extends BaseJiraFuncTest {
    protected abstract void testWhereClauses();

    protected abstract void testOrderByClauses();

    /**
     * Order is ignored; passing no keys requires an empty result.
     */
    protected void assertSearchContainsOnly(String jql, String... expectedIssueKeys) {
        SearchClient search = backdoor.search();
        JqlSearchUtils.assertSearchContainsOnly(jql, search, expectedIssueKeys);
    }

    /**
     * Checks only the HTTP status code of the search response.
     */
    protected void assertSearchResponse(String jql, int responseCode) {
        SearchRequest searchRequest = new SearchRequest().jql(jql);
        // getSearchResponse hands back the status rather than result data, so an error status such
        // as 400 can be asserted here. JqlSearchUtils uses postSearch instead, which raises an
        // exception on failure.
        Response response = backdoor.search().getSearchResponse(searchRequest);
        Assert.assertThat(response.statusCode, Matchers.is(responseCode));
    }

    protected void assertSearchContainsOnlyAsUser(final String username, final String password, final String jql, final String... expectedIssueKeys) {
        SearchClient search = backdoor.search().loginAs(username, password);
        JqlSearchUtils.assertSearchContainsOnly(jql, search, expectedIssueKeys);
    }

    protected void assertSearchContainsInOrderAsUser(final String username, final String password, final String jql, final String... expectedIssueKeys) {
        SearchClient search = backdoor.search().loginAs(username, password);
        JqlSearchUtils.assertSearchContainsInOrder(jql, search, expectedIssueKeys);
    }

    /**
     * The keys must match exactly in count and in the order the search returns them.
     */
    protected void assertSearchContainsInOrder(final String jql, final String... expectedIssueKeys) {
        SearchClient search = backdoor.search();
        JqlSearchUtils.assertSearchContainsInOrder(jql, search, expectedIssueKeys);
    }
}
