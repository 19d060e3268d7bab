/*
 * Integration tests for the admin operations on the canned-response index: full reindex in
 * foreground or background mode, with or without the async and cluster flags, and index optimize.
 * Each success test passes its call to executeTestWithAssertions. That helper searches as the
 * project admin before and after the call and requires the same two fixture responses both times.
 * The two failure tests call the same endpoints as the project admin and expect a 401 with a
 * no-permission reason key. Fixtures and the class rule set up users, project, responses and the
 * feature flag. setUpClass must fill the static key and clients before any test uses them.
 */
package it.com.tormevex.servicedesk.rest.cannedresponses;

import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.data.model.UserRole;
import com.atlassian.servicedesk.test.runner.ServiceDeskStatelessTestRunner;
import com.atlassian.servicedesk.test.runner.fixtures.CannedResponseFixture;
import com.atlassian.servicedesk.test.runner.fixtures.Fixture;
import com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture;
import com.atlassian.servicedesk.test.runner.fixtures.UserFixture;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseIndexResourceClient;
import com.atlassian.servicedesk.webtest.client.cannedresponses.CannedResponseSearchResourceClient;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseAdminOptimizeRequest;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseAdminReindexAllRequest;
import com.atlassian.servicedesk.webtest.json.models.cannedresponses.CannedResponseSearchRestResponse;
import com.atlassian.servicedesk.webtest.json.models.errorrestmodels.ErrorCollectionResponse;
import com.google.common.collect.Sets;

import io.atlassian.fugue.Unit;

import it.com.tormevex.servicedesk.data.constants.SDIntegrationTestFeatureFlags;
import it.com.tormevex.servicedesk.util.BaseServiceDeskIntegrationTest;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskAsyncUpgradeTaskFeatureFlagRule;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hamcrest.Matcher;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;

import static com.atlassian.servicedesk.test.runner.fixtures.SDProjectFixture.createProject;
import static io.atlassian.fugue.Option.none;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.collection.IsIterableContainingInAnyOrder.containsInAnyOrder;
import static org.junit.Assert.assertThat;

@RunWith(ServiceDeskStatelessTestRunner.class)
public class CannedResponseIndexAdminTest extends BaseServiceDeskIntegrationTest {
    /**
     * Applied once for the whole class, this rule enables the canned-responses feature flag; the
     * search and index endpoints exercised below depend on it.
     */
    @ClassRule
    public static TestRule classRule = new ServiceDeskAsyncUpgradeTaskFeatureFlagRule(backdoor.getTestkit(), Sets.newHashSet(SDIntegrationTestFeatureFlags.CANNED_RESPONSES()));

    /**
     * Differs from projectAdmin only by the extra JIRA_ADMIN role given in the project fixture,
     * which is what lets it run index operations.
     */
    @Fixture
    private static final UserFixture jiraAdmin = UserFixture.createUser().build();
    @Fixture
    private static final UserFixture projectAdmin = UserFixture.createUser().build();
    /**
     * Both users are project admins and agents, so both can search; only jiraAdmin can run the
     * index operations.
     */
    @Fixture
    private static final SDProjectFixture project = createProject(projectAdmin)
            .withUser(jiraAdmin, UserRole.JIRA_ADMIN, UserRole.ADMIN, UserRole.AGENT)
            .withUser(projectAdmin, UserRole.ADMIN, UserRole.AGENT)
            .build();

    /**
     * Filled in setUpClass from the project fixture and used by every search.
     */
    private static String projectKey;

    /**
     * This response and the next share the same text and differ only in title;
     * executeTestWithAssertions expects exactly these two IDs back.
     */
    @Fixture
    private static CannedResponseFixture cannedResponse1 = CannedResponseFixture.createCannedResponse(CannedResponseIndexAdminTest.project)
            .withCreator(projectAdmin)
            .withTitle("simple")
            .withText("simple canned response with a link to [example|http://example.com]")
            .enabled()
            .build();

    @Fixture
    private static CannedResponseFixture cannedResponse2 = CannedResponseFixture.createCannedResponse(CannedResponseIndexAdminTest.project)
            .withCreator(projectAdmin)
            .withTitle("simple too")
            .withText("simple canned response with a link to [example|http://example.com]")
            .enabled()
            .build();

    /**
     * Both clients are static and shared by all tests, so each call site sets its user with asUser
     * before invoking.
     */
    private static CannedResponseSearchResourceClient searchResourceClient;
    private static CannedResponseIndexResourceClient indexResourceClient;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The fixture's value has to be cast to ProjectResponse to read the key.
        projectKey = ((ProjectResponse) project.get()).getProjectKey();
        searchResourceClient = new CannedResponseSearchResourceClient(environmentData());
        indexResourceClient = new CannedResponseIndexResourceClient(environmentData());
    }

    @Test
    public void invoke__foreground_reindex() throws Exception {
        executeTestWithAssertions(() -> {
            indexResourceClient.asUser(jiraAdmin.get());
            // Second argument false; the _async variant below passes true with the same mode.
            indexResourceClient.invokeReindexAll(new CannedResponseAdminReindexAllRequest("FOREGROUND", false));
            return Unit.Unit();
        });
    }

    @Test
    public void invoke__background_reindex() throws Exception {
        executeTestWithAssertions(() -> {
            indexResourceClient.asUser(jiraAdmin.get());
            indexResourceClient.invokeReindexAll(new CannedResponseAdminReindexAllRequest("BACKGROUND", false));
            return Unit.Unit();
        });
    }

    @Test
    public void invoke__reindex_run_on_cluster() throws Exception {
        executeTestWithAssertions(() -> {
            indexResourceClient.asUser(jiraAdmin.get());
            // even on single node, is allowed to set reindex "ClusterTask"
            indexResourceClient.invokeReindexAll(new CannedResponseAdminReindexAllRequest("FOREGROUND", false, true));
            return Unit.Unit();
        });
    }

    @Test
    public void invoke__background_reindex_async() throws Exception {
        executeTestWithAssertions(() -> {
            indexResourceClient.asUser(jiraAdmin.get());
            indexResourceClient.invokeReindexAll(new CannedResponseAdminReindexAllRequest("BACKGROUND", true));
            return Unit.Unit();
        });
    }

    @Test
    public void invoke__optimize() throws Exception {
        executeTestWithAssertions(() -> {
            indexResourceClient.asUser(jiraAdmin.get());
            // Same boolean shape as the reindex request: false here, true in the _async variant.
            indexResourceClient.invokeOptimize(new CannedResponseAdminOptimizeRequest(false));
            return Unit.Unit();
        });
    }

    @Test
    public void invoke__optimize_run_on_cluster() throws Exception {
        executeTestWithAssertions(() -> {
            indexResourceClient.asUser(jiraAdmin.get());
            // even on single node, is allowed to set reindex "ClusterTask"
            indexResourceClient.invokeOptimize(new CannedResponseAdminOptimizeRequest(false, true));
            return Unit.Unit();
        });
    }

    @Test
    public void invoke__optimize_async() throws Exception {
        executeTestWithAssertions(() -> {
            indexResourceClient.asUser(jiraAdmin.get());
            indexResourceClient.invokeOptimize(new CannedResponseAdminOptimizeRequest(true));
            return Unit.Unit();
        });
    }

    /**
     * The invocation runs only inside the Unit assertion, between the two searches. A reindex or
     * optimize that drops or duplicates documents therefore fails the second pair of checks.
     */
    private void executeTestWithAssertions(Supplier<Unit> testInvocation) {
        CannedResponseSearchRestResponse response = getAllCannedResponses();

        // One matcher serves both before and after checks, so the results must be the same ID set,
        // in any order.
        final Matcher<Iterable<? extends Long>> idsAnyOrderMatcher = containsInAnyOrder(cannedResponse1.get().getId(), cannedResponse2.get().getId());

        // The size check is needed as well as the ID check, so that the failure message names a
        // wrong count.
        assertThat("There are 2 canned responses", response.getCannedResponses(), hasSize(2));
        assertThat("IDs match our expected canned responses returned", extractIds(response), idsAnyOrderMatcher);

        assertThat("Received a Unit from invocation", testInvocation.get(), is(Unit.Unit()));

        // Searches again, with the same user and empty filters, once the index operation has
        // returned.
        CannedResponseSearchRestResponse responseAfterIndex = getAllCannedResponses();

        assertThat("There are still 2 canned responses after reindex", responseAfterIndex.getCannedResponses(), hasSize(2));
        assertThat("IDs still match our expected canned responses returned", extractIds(responseAfterIndex), idsAnyOrderMatcher);
    }

    @Test
    public void invoke__reindex_error_as_non_jira_admin() throws Exception {
        // Runs as projectAdmin, who lacks JIRA_ADMIN, so the endpoint must refuse.
        executeTestNotAuthorizedError(() -> {
            indexResourceClient.asUser(projectAdmin.get());
            // The client is told to expect status 401 and returns the parsed error body for the
            // reason-key check.
            return indexResourceClient.invokeReindexAllExpectingError(new CannedResponseAdminReindexAllRequest("FOREGROUND", false), 401);
        });
    }

    @Test
    public void invoke__optimize_error_as_non_jira_admin() throws Exception {
        executeTestNotAuthorizedError(() -> {
            indexResourceClient.asUser(projectAdmin.get());
            return indexResourceClient.invokeOptimizeExpectingError(new CannedResponseAdminOptimizeRequest(false), 401);
        });
    }

    /**
     * Only the reason key is compared, not the message text; both failure tests expect the same
     * key for reindex and optimize.
     */
    private void executeTestNotAuthorizedError(Supplier<ErrorCollectionResponse> testInvocation) {
        ErrorCollectionResponse errorCollectionResponse = testInvocation.get();
        assertThat("Project Admin not authorized to perform index operation",
                errorCollectionResponse.getReasonKey(),
                is("sd.cannedresponses.index.no.permission.admin.operation"));
    }

    /**
     * Keeps the server's result order; callers compare with an any-order matcher.
     */
    private List<Long> extractIds(CannedResponseSearchRestResponse searchRestResponse) {
        return searchRestResponse.getCannedResponses().stream()
                .map(CannedResponseRestResponse::getId)
                .collect(Collectors.toList());
    }

    /**
     * Always searches as projectAdmin, whatever user the test used for the index call. With every
     * optional argument none, it returns all responses in the project.
     */
    private CannedResponseSearchRestResponse getAllCannedResponses() {
        searchResourceClient.asUser(projectAdmin.get())
        ;
        return searchResourceClient.search(projectKey,
                none(),
                none(),
                none(),
                none(),
                none(),
                none(),
                none(),
                none(),
                none());
    }
}
