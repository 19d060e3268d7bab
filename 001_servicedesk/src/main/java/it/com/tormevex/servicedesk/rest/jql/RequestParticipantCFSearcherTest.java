/*
 * Checks JQL searches on the 'Request participants' field against a fixed restored data set. A
 * class-level rule chain restores that data and then reindexes, once for the whole class. The two
 * test methods run the overridden where-clause and order-by checks. The where checks cover
 * equality, case-insensitive user names, EMPTY in several spellings, in and not in lists, and the
 * membersOf group function.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.data.restore.RequestParticipantDataSet;
import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category(CanAffectOtherTests.class)
public class RequestParticipantCFSearcherTest extends AbstractFieldSearcherTest {
    /**
     * The backdoor is static because the class rules below are built during static initialisation,
     * before any test instance exists, and both rules share it.
     */
    private static final ServiceDeskBackdoor BACKDOOR = ServiceDeskIntegrationTestSetupUtils.createBackdoor();

    //Rule class fields are always static and are only instantiated once
    //They run before the instance rule which would ensure that start-up is only done once
    @ClassRule
    public static TestRule dateRestoreOnceRule = RuleChain
            .outerRule(new ServiceDeskDataRestoreRule(BACKDOOR, RequestParticipantDataSet.INSTANCE))
            .around(new ServiceDeskReindexAllRule(BACKDOOR));

    @Override
    protected void testWhereClauses() {
        // bob is a participant on exactly DOG-1 and COW-1, and eric on DOG-2 and PIG-1; the later
        // expectations are derived from these two sets.
        assertSearchContainsOnly("'Request participants' = bob", "DOG-1", "COW-1");
        assertSearchContainsOnly("'Request participants' = eric", "DOG-2", "PIG-1");
        // != bob returns only PIG-1 and DOG-2, not the thirteen issues that have no participants,
        // so issues with an empty field are left out of negative matches.
        assertSearchContainsOnly("'Request participants' != bob", "PIG-1", "DOG-2");
        // The mixed-case user name finds the same issues as bob, so the match ignores case.
        assertSearchContainsOnly("'Request participants' = bOb", "DOG-1", "COW-1");
        assertSearchContainsOnly("'Request participants' != bOB", "PIG-1", "DOG-2");
        assertSearchContainsOnly("'Request participants' is EMPTY", "PIG-2", "DOG-3", "DOG-4", "DOG-5", "DOG-6", "DOG-7", "DOG-8", "DOG-9", "DOG-10", "DOG-11", "DOG-12", "DOG-13", "COW-2");
        assertSearchContainsOnly("'Request participants' = EMPTY", "PIG-2", "DOG-3", "DOG-4", "DOG-5", "DOG-6", "DOG-7", "DOG-8", "DOG-9", "DOG-10", "DOG-11", "DOG-12", "DOG-13", "COW-2");
        assertSearchContainsOnly("'Request participants' is EmPtY", "PIG-2", "DOG-3", "DOG-4", "DOG-5", "DOG-6", "DOG-7", "DOG-8", "DOG-9", "DOG-10", "DOG-11", "DOG-12", "DOG-13", "COW-2");
        assertSearchContainsOnly("'Request participants' != EmPtY", "COW-1", "DOG-1", "DOG-2", "PIG-1");
        assertSearchContainsOnly("'Request participants' is not EmPtY", "COW-1", "DOG-1", "DOG-2", "PIG-1");
        assertSearchContainsOnly("'Request participants' in (EMPTY)", "PIG-2", "DOG-3", "DOG-4", "DOG-5", "DOG-6", "DOG-7", "DOG-8", "DOG-9", "DOG-10", "DOG-11", "DOG-12", "DOG-13", "COW-2");
        assertSearchContainsOnly("'Request participants' not in (EmPtY)", "COW-1", "DOG-1", "DOG-2", "PIG-1");
        assertSearchContainsOnly("'Request participants' in (bob, eric)", "COW-1", "DOG-1", "DOG-2", "PIG-1");
        assertSearchContainsOnly("'Request participants' not in (bob)", "PIG-1", "DOG-2");
        // Excluding eric and also excluding EMPTY leaves only bob's issues.
        assertSearchContainsOnly("'Request participants' not in (eric, EMPTY)", "DOG-1", "COW-1");
        // Matches exactly the bob issues, so the restored data must make bob, and not eric, a
        // member of this group.
        assertSearchContainsOnly("'Request participants' in membersOf('b-boys')", "DOG-1", "COW-1");
        assertSearchContainsOnly("'Request participants' not in membersOf('b-boys')", "DOG-2", "PIG-1");
    }

    @Override
    protected void testOrderByClauses() {
        // issuekey orders the issues that share the same participants
        assertSearchContainsInOrder("'Request participants'  in (bob, eric) ORDER BY 'Request participants' ASC, issuekey ASC", "COW-1", "DOG-1", "DOG-2", "PIG-1");
        // Descending puts eric's issues before bob's, while issuekey ASC still orders the tied
        // issues within each participant.
        assertSearchContainsInOrder("'Request participants'  in (bob, eric) ORDER BY 'Request participants' DESC, issuekey ASC", "DOG-2", "PIG-1", "COW-1", "DOG-1");
        // Ascending lists issues with participants first and the empty ones after them by key.
        assertSearchContainsInOrder("project = DOG ORDER BY 'Request participants' ASC, issuekey ASC", "DOG-1", "DOG-2", "DOG-3", "DOG-4", "DOG-5", "DOG-6", "DOG-7", "DOG-8", "DOG-9", "DOG-10", "DOG-11", "DOG-12", "DOG-13");
        // Descending lists the empty issues first, then eric's DOG-2 and then bob's DOG-1, so
        // empty values sort last going up and first going down.
        assertSearchContainsInOrder("project = DOG ORDER BY 'Request participants' DESC, issuekey ASC", "DOG-3", "DOG-4", "DOG-5", "DOG-6", "DOG-7", "DOG-8", "DOG-9", "DOG-10", "DOG-11", "DOG-12", "DOG-13", "DOG-2", "DOG-1");
    }

    @Test
    public void testWhereClausesLucence() {
        testWhereClauses();
    }

    @Test
    public void testOrderByClausesLucence() {
        testOrderByClauses();
    }
}
