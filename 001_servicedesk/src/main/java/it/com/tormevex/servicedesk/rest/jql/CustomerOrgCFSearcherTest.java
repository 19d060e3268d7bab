/*
 * Checks JQL on the Organizations field against CustomerOrgSearcherDataSet, which a class rule
 * restores and then reindexes once before the single test. An organization can be named by number
 * or by name: 1 and APPLE return the same issues, and so do 2 and Samsung, and 3 and NOKIA. The
 * name case matters, since Samsung matches but SAMSUNG gets a 400. Each query is run as admin or
 * agent, and agent sees fewer issues.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.data.restore.CustomerOrgSearcherDataSet;
import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class CustomerOrgCFSearcherTest extends AbstractFieldSearcherTest {
    private static final ServiceDeskBackdoor BACKDOOR = ServiceDeskIntegrationTestSetupUtils.createBackdoor();

    @ClassRule
    public static TestRule dateRestoreOnceRule = RuleChain.outerRule(
            new ServiceDeskDataRestoreRule(BACKDOOR, CustomerOrgSearcherDataSet.INSTANCE)
    ).around(
            new ServiceDeskReindexAllRule(BACKDOOR)
    );

    @Test
    public void testWhereClausesLucence() {
        testWhereClauses();
    }

    @Override
    protected void testWhereClauses() {
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = 1", "ABC-1", "BSD-2");
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = 2", "ITSD-2");
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = 3", "BSD-2", "BSD-4", "BSD-5", "ITSD-3");
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = APPLE", "BSD-2", "ABC-1");
        // AND gives the intersection: APPLE {ABC-1, BSD-2} and NOKIA {BSD-2, BSD-4, BSD-5, ITSD-3}
        // share only BSD-2.
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = APPLE AND Organizations = NOKIA", "BSD-2");
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = APPLE OR Organizations = NOKIA", "ABC-1", "BSD-2", "BSD-4", "BSD-5", "ITSD-3");
        // Only Samsung's ITSD-2 is excluded, yet BSD-1, BSD-3 and ITSD-1, which have no
        // organization (see the EMPTY checks), also stay out. So != matches only issues that have
        // some organization set.
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations != Samsung", "ABC-1", "BSD-2", "BSD-4", "BSD-5", "ITSD-3");

        // Admin also gets ABC-1 for this query; agent sees only BSD-2.
        assertSearchContainsOnlyAsUser("agent", "agent", "Organizations = APPLE", "BSD-2");
        assertSearchContainsOnlyAsUser("agent", "agent", "Organizations = APPLE OR Organizations = NOKIA", "BSD-2", "BSD-4", "BSD-5");

        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = Samsung", "ITSD-2");
        // Agent does not have access to Samsung, so no results are returned.
        assertSearchContainsOnlyAsUser("agent", "agent", "Organizations = Samsung");
        // This runs without the AsUser login, and the uppercase spelling is rejected rather than
        // returning no results.
        assertSearchResponse("Organizations = SAMSUNG", HttpStatusCode.BAD_REQUEST);

        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = NOKIA", "BSD-2", "BSD-4", "BSD-5", "ITSD-3");
        assertSearchContainsOnlyAsUser("agent", "agent", "Organizations = NOKIA", "BSD-2", "BSD-4", "BSD-5");

        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations in (NOKIA, Samsung, APPLE)", "ABC-1", "BSD-2", "BSD-4", "BSD-5", "ITSD-2", "ITSD-3");
        assertSearchContainsOnlyAsUser("agent", "agent", "Organizations in (NOKIA, Samsung, APPLE)", "BSD-2", "BSD-4", "BSD-5");
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations in (1,2,3)", "ABC-1", "BSD-2", "BSD-4", "BSD-5", "ITSD-2", "ITSD-3");
        // The issues having 1 or 3 are removed from the six with an organization, which leaves
        // ITSD-2. Issues with no organization are again not matched by the negation.
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations not in (1,3)", "ITSD-2");

        // "= EMPTY" and "!= EMPTY" are accepted, while "is EMPTY" below gets a 400.
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations = EMPTY", "BSD-1", "BSD-3", "ITSD-1");
        assertSearchContainsOnlyAsUser("admin", "admin", "Organizations != EMPTY", "ABC-1", "BSD-2", "BSD-4", "BSD-5", "ITSD-2", "ITSD-3");
        assertSearchContainsOnlyAsUser("agent", "agent", "Organizations != EMPTY", "BSD-2", "BSD-4", "BSD-5");

        assertSearchResponse("Organizations is EMPTY", HttpStatusCode.BAD_REQUEST);
    }

    @Override
    protected void testOrderByClauses() {

    }
}
