/*
 * Integration test on a large restored data set, checking that query results keep a stable order
 * and paginate without overlap. It checks this both before and after one usage of the top result
 * is recorded. The class rule chain restores data, reindexes and enables the canned-responses flag
 * in that order. The test then searches for "16", expects 25 hits with response 3 first at 11
 * usages, and walks all pages. Next it tracks one usage of response 3 and repeats the checks, now
 * expecting 12 usages and the same first ID. CannedResponseData pairs ID with usage count so one
 * equality check covers both.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.test.category.CanAffectOtherTests;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseUsageResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import it.com.tormevex.servicedesk.data.CannedResponseLargeDataSet;
import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

import static io.atlassian.fugue.Iterables.first;
import static io.atlassian.fugue.Option.none;
import static io.atlassian.fugue.Option.some;
import static io.atlassian.fugue.hamcrest.OptionMatchers.isSome;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.junit.Assert.assertThat;

@Category(CanAffectOtherTests.class)
public class CannedResponseSearchOrderTest extends BaseServiceDeskIntegrationTest {
    private static final String PROJECT_KEY_IN_DATASET = "P1";

    /**
     * Outer rule runs first: restore, then reindex, then flag, so the imported data is indexed
     * before searches run.
     */
    @ClassRule
    public static TestRule datasetClassRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(backdoor, CannedResponseLargeDataSet.INSTANCE))
            .around(new ServiceDeskReindexAllRule(backdoor))
            .around(new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(), ImmutableSet.of(SDIntegrationTestFeatureFlags.CANNED_RESPONSES())));

    private static CannedResponseSearchResourceClient searchResourceClient;
    private static CannedResponseUsageResourceClient usageResourceClient;

    @BeforeClass
    public static void setUpClass() throws Exception {
        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
        usageResourceClient = new CannedResponseUsageResourceClient(environmentData());
    }

    @Test
    public void expected_order_remains_consistent_after_indexing_of_data_when_searching_with_query() {
        // User name and password; the same account is used later to track usage.
        searchResourceClient.as("admin", "admin");

        String query = "16";
        // First page only: offset 0, limit 10.
        CannedResponseSearchRestResponse results = searchWithQuery(query, 0, 10);

        assertThat("Total Hits expected to be 25 for query", results.getTotalHits(), is(25L));

        long expectedFirstCannedResponseId = 3L;
        List<CannedResponseData> cannedResponseDataList = extractCannedResponseData(results.getCannedResponses());
        assertThat("Expect 10 results for this search", cannedResponseDataList, hasSize(10));
        // first returns an Option, so isSome wraps the value match; equality compares both ID and
        // usage count.
        assertThat("Expected first canned response to have 11 usages", first(cannedResponseDataList), isSome(is(new CannedResponseData(expectedFirstCannedResponseId, 11L))));

        // prove we can paginate through all results before the track call without duplicates and non-consecutive pages
        int pageCount = validatePaginationNoOverlap(query, 10);
        assertThat("Expected 3 pages", pageCount, is(3));

        // record one more usage of the first canned response
        usageResourceClient.as("admin", "admin");
        // Records one more usage of response 3; the next search must show the count rise from 11
        // to 12 with the ranking unchanged.
        usageResourceClient.track(PROJECT_KEY_IN_DATASET, expectedFirstCannedResponseId);

        // search again, expecting first to still be the same and have 12 usages
        CannedResponseSearchRestResponse resultsAfterTrack = searchWithQuery(query, 0, 10);

        assertThat("Total Hits expected will still be 25 for query", resultsAfterTrack.getTotalHits(), is(25L));

        List<CannedResponseData> cannedResponseAfterTrackDataList = extractCannedResponseData(resultsAfterTrack.getCannedResponses());

        assertThat("Still expect 10 results for this search", cannedResponseAfterTrackDataList, hasSize(10));

        assertThat("Expected first canned response is same ID as before, but now has 12 usages", first(cannedResponseAfterTrackDataList),
                isSome(is(new CannedResponseData(expectedFirstCannedResponseId, 12L)))
        );

        // Repeating the walk after the usage change checks that updated index data has not
        // reordered or duplicated results across pages.
        int pageCountAfterTrack = validatePaginationNoOverlap(query, 10);
        assertThat("Expected 3 pages", pageCountAfterTrack, is(3));
    }

    /**
     * Walks pages from offset 0 in steps of limit and returns how many requests were made. A page
     * shorter than limit ends the loop. With 25 hits and limit 10, pages hold 10, 10 and 5, giving
     * 3. An exact multiple such as 20 hits would take a third, empty request, also counted.
     */
    private static int validatePaginationNoOverlap(String query, int limit) {
        Set<Long> visitedCannedResponseIds = new HashSet<>();

        int pageCount = 0;
        boolean hasMore;
        int offset = 0;

        do {
            CannedResponseSearchRestResponse cannedResponseSearchRestResponse = searchWithQuery(query, offset, limit);

            List<Long> ids = extractCannedResponseIds(cannedResponseSearchRestResponse.getCannedResponses());

            // Fails if a page's IDs are exactly the set already seen, such as the same page being
            // returned again for a new offset.
            assertThat(
                    "Already seen " + visitedCannedResponseIds + " and expected to only see each ID once in paginated results",
                    ids,
                    not(containsInAnyOrder(visitedCannedResponseIds.toArray(new Long[visitedCannedResponseIds.size()])))
            );

            // Set.add returns false for an ID already present, which catches repeats both within a
            // page and from earlier pages.
            for (Long id : ids) {
                assertThat("Results must not be duplicated on same page, but already includes " + id, visitedCannedResponseIds.add(id), is(true));
            }

            // A full page is taken to mean more may follow.
            hasMore = cannedResponseSearchRestResponse.getCannedResponses().size() >= limit;

            offset += limit;

            ++pageCount;
        } while (hasMore);

        return pageCount;
    }

    /**
     * Limit, offset and query go in the second, third and fourth positions; all other filters are
     * none.
     */
    private static CannedResponseSearchRestResponse searchWithQuery(String query, int offset, int limit) {
        return searchResourceClient.search(PROJECT_KEY_IN_DATASET,
                some(limit),
                some(offset),
                some(query),
                none(),
                none(),
                none(),
                none(),
                none(),
                none());
    }

    private static List<CannedResponseData> extractCannedResponseData(List<CannedResponseRestResponse> cannedResponseRestResponseList) {
        return cannedResponseRestResponseList.stream()
                .map(response -> new CannedResponseData(response.getId(), response.getTotalUsageCount()))
                .collect(Collectors.toList());
    }

    private static List<Long> extractCannedResponseIds(List<CannedResponseRestResponse> cannedResponseRestResponseList) {
        return cannedResponseRestResponseList.stream()
                .map(CannedResponseRestResponse::getId)
                .collect(Collectors.toList());
    }

    /**
     * Value pair of ID and usage count, compared by both fields. toString gives readable assertion
     * failure messages.
     */
    private static class CannedResponseData {
        private final long id;
        private final long totalUsageCount;

        CannedResponseData(long id, long totalUsageCount) {
            this.id = id;
            this.totalUsageCount = totalUsageCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CannedResponseData that = (CannedResponseData) o;
            return id == that.id &&
                    totalUsageCount == that.totalUsageCount;
        }

        /**
         * Hashes the same two fields equals compares, keeping the pair consistent in hashed
         * collections.
         */
        @Override
        public int hashCode() {
            return Objects.hash(id, totalUsageCount);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("id", id)
                    .add("totalUsageCount", totalUsageCount)
                    .toString();
        }
    }
}
