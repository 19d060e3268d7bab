/*
 * Static assertion helpers. Each one runs a JQL query with postSearch, collects the issue keys
 * from the result, and compares them with the expected keys, either as a set ignoring order or as
 * an exact ordered list. A failed request is rethrown with the query and the server's response
 * body.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.jira.testkit.client.restclient.SearchClient;
import com.atlassian.jira.testkit.client.restclient.SearchRequest;
import com.atlassian.jira.testkit.client.restclient.SearchResult;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class JqlSearchUtils {

    /**
     * Converts the list to an array and delegates to the varargs overload.
     */
    public static void assertSearchContainsOnly(final String jql, SearchClient search, final List<String> expectedIssueKeys) {
        assertSearchContainsOnly(jql, search, expectedIssueKeys.toArray(new String[expectedIssueKeys.size()]));
    }

    public static void assertSearchContainsOnly(final String jql, SearchClient search, final String... expectedIssueKeys) {
        final SearchResult searchResult = doSearch(jql, search);
        // Collecting to a Set drops duplicates, so listing an expected key twice makes
        // containsInAnyOrder fail against the single found key.
        final Set<String> foundIssueKeys = searchResult.issues.stream().map((i) -> i.key).collect(Collectors.toSet());

        // With no expected keys, the check is that the search found nothing, reported as "Expected
        // zero results".
        if (expectedIssueKeys.length == 0) {
            Assert.assertThat("Expected zero results", foundIssueKeys, Matchers.empty());
        } else {
            Assert.assertThat("Issues " + foundIssueKeys + " found with query \"" + jql + "\" match expected in order", foundIssueKeys, Matchers.containsInAnyOrder(expectedIssueKeys));
        }
    }

    public static void assertSearchContainsInOrder(final String jql, SearchClient search, final String... expectedIssueKeysInOrder) {
        final SearchResult searchResult = doSearch(jql, search);
        // The list keeps the server's order. Matchers.contains then needs the same length and
        // order, so found [B, A] fails against expected [A, B].
        final List<String> foundIssueKeys = searchResult.issues.stream().map((i) -> i.key).collect(Collectors.toList());

        if (expectedIssueKeysInOrder.length == 0) {
            Assert.assertThat("Expected zero results", foundIssueKeys, Matchers.empty());
        } else {
            Assert.assertThat("Issues " + foundIssueKeys + " found with query \"" + jql + "\" match expected", foundIssueKeys, Matchers.contains(expectedIssueKeysInOrder));
        }
    }

    private static SearchResult doSearch(String jql, SearchClient search) {
        try {
            return search.postSearch(new SearchRequest().jql(jql));
        } catch (UniformInterfaceException e) {
            // This is the placeholder used when the exception carries no response to read a body
            // from.
            String response = "<no response>";
            if (e.getResponse() != null) {
                response = e.getResponse().getEntity(String.class);
            }
            // The query text and body are added to the message, and the original exception is kept
            // as the cause.
            throw new RuntimeException("Search failed for query \"" + jql + "\" with response: " + response, e);
        }
    }
}
