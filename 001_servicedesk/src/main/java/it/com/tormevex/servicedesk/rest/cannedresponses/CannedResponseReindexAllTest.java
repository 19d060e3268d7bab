/*
 * Integration test that restores a fixed data set, runs a full reindex and enables the
 * canned-responses flag before any test. It then checks that the imported canned responses can be
 * found through search. One unfiltered search must return exactly IDs 6, 7 and 8. A search with a
 * text query must return two of them, ranked 8 before 7. The class is in the CanAffectOtherTests
 * category because restoring data replaces the instance's state.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.data.restore.CannedResponseReindexAllDataSet;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.collection.IsIterableContainingInAnyOrder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.junit.Assert.assertThat;

@Category(CanAffectOtherTests.class)
public class CannedResponseReindexAllTest extends BaseServiceDeskIntegrationTest {
    /**
     * Both names must exist in the restored data set; the search runs as this user against this
     * project.
     */
    private static final String AGENT_USER_IN_DATASET = "gkmmyu";
    private static final String PROJECT_KEY_IN_DATASET = "TGXIDYXBMX";


    /**
     * RuleChain applies the outer rule first, so data is restored, then everything is reindexed,
     * then the flag is enabled. Reindexing before the restore would leave the imported responses
     * unsearchable.
     */
    @ClassRule
    public static TestRule datasetClassRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, CannedResponseReindexAllDataSet.INSTANCE))
            .around(new ServiceDeskReindexAllRule(backdoor))
            .around(new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(SDIntegrationTestFeatureFlags.CANNED_RESPONSES())));
    private static CannedResponseSearchResourceClient searchResourceClient;

    @BeforeClass
    public static void setUpClass() throws Exception {
        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
    }

    @Test
    public void search_canned_response_data__after_import_and_jira_reindexall() {
        // Logs in by user name, since this user comes from the restored data rather than a
        // fixture.
        searchResourceClient.as(AGENT_USER_IN_DATASET);

        CannedResponseSearchRestResponse results = searchResourceClient.search(PROJECT_KEY_IN_DATASET,
                none(),
                none(),
                none(),
                none(),
                none(),
                none(),
                none(),
                none(),
                none());

        // Total hits is a long, hence the 3L literal.
        assertThat("Total Hits expected to be 3 after data import", results.getTotalHits(), is(3L));

        // Order is not checked for the unfiltered search, only membership.
        assertThat("Expected Canned Responses are returned",
                extractCannedResponseIds(results.getCannedResponses()),
                IsIterableContainingInAnyOrder.containsInAnyOrder(6L, 7L, 8L)
        );

        // Test searches for 2 of them
        results = searchResourceClient.search(PROJECT_KEY_IN_DATASET,
                none(),
                none(),
                some("STOP IT NOW"),
                none(),
                none(),
                none(),
                none(),
                none(),
                none());

        assertThat("Total Hits expected to be 2 after data import for specific query", results.getTotalHits(), is(2L));

        // The fourth argument is the query text. contains, unlike containsInAnyOrder, requires
        // ranking order, so 8 must score above 7 for this query.
        assertThat("Expected Canned Responses are returned",
                extractCannedResponseIds(results.getCannedResponses()),
                contains(8L, 7L)
        );
    }

    /**
     * Preserves response order so the ordered assertion above is meaningful.
     */
    private static List<Long> extractCannedResponseIds(List<CannedResponseRestResponse> cannedResponseRestResponseList) {
        return cannedResponseRestResponseList.stream()
                .map(CannedResponseRestResponse::getId)
                .collect(Collectors.toList());
    }
}
