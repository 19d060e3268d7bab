/*
 * Checks JQL on the Approvals field against ApprovalSearcherDataSet, using approved(), approver(),
 * myApproval(), pending(), myPending() and pendingBy(). A class rule restores the data and
 * reindexes once for the whole class. The single test then runs every where-clause assertion in
 * sequence as admin or agent, and results differ by user. The agent user is deleted partway
 * through, so the assertions must keep their order. The class is tagged as able to affect other
 * tests.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.data.restore.ApprovalSearcherDataSet;
import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class ApprovalCFSearcherTest extends AbstractFieldSearcherTest {
    private static final ServiceDeskBackdoor BACKDOOR = ServiceDeskIntegrationTestSetupUtils.createBackdoor();

    /**
     * RuleChain applies the outer rule first, so the data is restored before the reindex runs over
     * it.
     */
    @ClassRule
    public static TestRule dateRestoreOnceRule = RuleChain.outerRule(
            new ServiceDeskDataRestoreRule(BACKDOOR, ApprovalSearcherDataSet.INSTANCE)
    ).around(
            new ServiceDeskReindexAllRule(BACKDOOR)
    );

    @Test
    public void testWhereClausesLucence() {
        testWhereClauses();
    }

    @Override
    protected void testWhereClauses() {
        assertSearchContainsOnly("Approvals = approved()", "SD-11", "SD-12", "SD-13", "ARP-2");
        assertSearchContainsOnly("Approvals = approver('admin')", "SD-11", "SD-12", "SD-13", "SD-20", "SD-21", "SD-22", "ITSD-3", "ARP-4");

        assertSearchContainsOnly("Approvals = approver('agent')", "ITSD-2", "ITSD-3", "ARP-2", "ARP-4", "ARP-5");

        assertSearchContainsOnlyAsUser("agent", "agent", "Approvals = approved()", "SD-11", "SD-12", "SD-13", "ARP-2");
        assertSearchContainsOnlyAsUser("admin", "admin", "Approvals = myApproval()", "SD-11", "SD-12", "SD-13", "SD-20", "SD-21", "SD-22", "ITSD-3", "ARP-4");

        assertSearchContainsOnlyAsUser("admin", "admin", "Approvals = myPending()", "ITSD-3", "ARP-4");
        // The same query run as agent returns only ARP-3, ARP-4 and ARP-5, without ITSD-2 and
        // ITSD-3, so results depend on who searches.
        assertSearchContainsOnlyAsUser("admin", "admin", "Approvals = pending()", "ITSD-2", "ITSD-3", "ARP-3", "ARP-4", "ARP-5");
        assertSearchContainsOnlyAsUser("admin", "admin", "Approvals = pendingBy('admin')", "ITSD-3", "ARP-4");
        assertSearchContainsOnlyAsUser("admin", "admin", "Approvals = pendingBy('agent')", "ITSD-2", "ITSD-3", "ARP-4", "ARP-5");

        assertSearchContainsOnlyAsUser("agent", "agent", "Approvals = myApproval()", "ARP-2", "ARP-4", "ARP-5");
        assertSearchContainsOnlyAsUser("agent", "agent", "Approvals = pending()", "ARP-4", "ARP-3", "ARP-5");

        assertSearchContainsOnlyAsUser("agent", "agent", "Approvals = myPending()", "ARP-4", "ARP-5");

        assertSearchContainsOnlyAsUser("agent", "agent", "Approvals = pendingBy('admin')", "ARP-4");
        assertSearchContainsOnlyAsUser("agent", "agent", "Approvals = pendingBy('agent')", "ARP-4", "ARP-5");

        // This must come after every agent login above, because those logins would fail once the
        // user is gone.
        BACKDOOR.usersAndGroups().deleteUser("agent");

        // Even after the user is deleted, pendingBy('agent') still matches the same four issues as
        // before.
        assertSearchContainsOnlyAsUser("admin", "admin", "Approvals = pendingBy('agent')", "ITSD-2", "ITSD-3", "ARP-4", "ARP-5");

        // The approval functions are rejected with 400 when negated with !=.
        assertSearchResponse("Approvals != approved()", HttpStatusCode.BAD_REQUEST);
        assertSearchResponse("Approvals != myPending()", HttpStatusCode.BAD_REQUEST);
    }

    @Override
    protected void testOrderByClauses() {

    }
}
