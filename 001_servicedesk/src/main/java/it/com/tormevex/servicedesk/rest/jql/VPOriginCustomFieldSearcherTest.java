/*
 * Checks JQL where clauses on the Customer Request Type field against a restored dataset spread
 * over the BSD, DOG, COW and PIG projects. The class rule restores that dataset and then reindexes
 * it. The single test method runs only the where checks. Each check lists the issue keys a query
 * is expected to return. The checks cover lookups by group/id key, by plain name, by name with a
 * project suffix and by EMPTY, plus in, not in and project combinations, and end with an invalid
 * value that must fail with 400.
 */
package it.com.tormevex.servicedesk.rest.jql;

import com.atlassian.pocketknife.api.commons.error.HttpStatusCode;
import com.atlassian.servicedesk.test.category.CanAffectOtherTests;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;
import it.com.tormevex.servicedesk.data.restore.VPOriginSearcherDataSet;
import it.com.tormevex.servicedesk.util.ServiceDeskIntegrationTestSetupUtils;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskDataRestoreRule;
import it.com.tormevex.servicedesk.util.rule.ServiceDeskReindexAllRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;

@Category({CanAffectOtherTests.class})
public class VPOriginCustomFieldSearcherTest extends AbstractFieldSearcherTest
{
    // Shared by both class rules so the restore and the reindex go through the same backdoor.
    private static final ServiceDeskBackdoor BACKDOOR = ServiceDeskIntegrationTestSetupUtils.createBackdoor();

    // Restore is the outer rule and reindex the inner one, so the index is rebuilt after the data
    // is restored and before any search runs.
    @ClassRule
    public static TestRule dateRestoreOnceRule = RuleChain.outerRule(new ServiceDeskDataRestoreRule(BACKDOOR, VPOriginSearcherDataSet.INSTANCE))
            .around(new ServiceDeskReindexAllRule(BACKDOOR));

    @Override
    protected void testWhereClauses()
    {
        // Baseline: BSD holds five issues, and later checks show BSD-5 is the one with no request
        // type.
        assertSearchContainsOnly("project = BSD", "BSD-1", "BSD-2", "BSD-3", "BSD-4", "BSD-5");
        // search by groupId/requestTypeId
        assertSearchContainsOnly("'Customer Request Type' = 'bsd/get-it-help'", "BSD-1");
        assertSearchContainsOnly("'Customer Request Type' = 'bsd/purchase'", "BSD-2");
        assertSearchContainsOnly("'Customer Request Type' = 'bsd/system-access'", "BSD-3");
        // search by groupId/requestTypeId - custom request type
        assertSearchContainsOnly("'Customer Request Type' = 'bsd/1f46b43f-7421-42fc-aff9-42e3355a2aa0'", "BSD-4");
        // search by groupId/requestTypeId - existing request type in different project
        assertSearchContainsOnly("'Customer Request Type' = 'dog/2b4e572e-dee2-4cdd-a885-94c2132a7e67'", "DOG-15");
        // search by request type name - existing request type in different project
        assertSearchContainsOnly("'Customer Request Type' = 'Get IT help (DOG)'", "DOG-15");
        // search by request type name
        assertSearchContainsOnly("'Customer Request Type' = 'Get IT help'", "BSD-1", "DOG-15");

        // "is NOT Empty" and "!= Empty" must give the same four BSD issues, just as "is Empty" and
        // "= Empty" must both give only BSD-5.
        assertSearchContainsOnly("project = BSD and 'Customer Request Type' is NOT Empty", "BSD-1", "BSD-2", "BSD-3", "BSD-4");
        assertSearchContainsOnly("project = BSD and 'Customer Request Type' != Empty", "BSD-1", "BSD-2", "BSD-3", "BSD-4");

        assertSearchContainsOnly("project = BSD and 'Customer Request Type' is Empty", "BSD-5");
        assertSearchContainsOnly("project = BSD and 'Customer Request Type' = Empty", "BSD-5");

        // Every issue with no request type across all projects; DOG-14 and DOG-15 are absent
        // because they carry one.
        assertSearchContainsOnly("'Customer Request Type' in (EMPTY)",
                "PIG-1", "DOG-13", "DOG-12", "DOG-11", "DOG-10", "DOG-9", "DOG-8",
                "DOG-7", "DOG-6", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1",
                "COW-2", "COW-1", "BSD-5");
        // EMPTY combines with a named value, adding BSD-1 to the empty set.
        assertSearchContainsOnly("'Customer Request Type' in (EMPTY, 'Get IT help (BSD)') ",
                "PIG-1", "DOG-13", "DOG-12", "DOG-11", "DOG-10", "DOG-9", "DOG-8",
                "DOG-7", "DOG-6", "DOG-5", "DOG-4", "DOG-3", "DOG-2", "DOG-1",
                "COW-2", "COW-1", "BSD-5", "BSD-1");
        assertSearchContainsOnly("'Customer Request Type' in (EMPTY) and project not in ('DOG')",
                "PIG-1", "COW-2", "COW-1", "BSD-5");

        // A plain name narrowed by project gives the same result as the name with its project
        // suffix.
        assertSearchContainsOnly("project = BSD and 'Customer Request Type' = 'Get IT help'", "BSD-1");
        assertSearchContainsOnly("'Customer Request Type' = 'Get IT help (BSD)'", "BSD-1");
        assertSearchContainsOnly("'Customer Request Type' = 'Purchase request (BSD)'", "BSD-2");
        // "!=" leaves out issues with no request type, so BSD-5 and the empty issues in other
        // projects are not returned.
        assertSearchContainsOnly("'Customer Request Type' != 'Get IT help (BSD)'",
                "BSD-2", "BSD-3", "BSD-4",
                "DOG-14", "DOG-15");  // Request types of the same name, but different projects
        assertSearchContainsOnly("'Customer Request Type' != 'Get IT help (BSD)' and project = BSD",
                "BSD-2", "BSD-3", "BSD-4");

        // Two "!=" clauses drop both BSD-1 and the custom type's BSD-4.
        assertSearchContainsOnly("'Customer Request Type' != 'Get IT help (BSD)' and 'Customer Request Type' != 'bsd/1f46b43f-7421-42fc-aff9-42e3355a2aa0' ",
                "BSD-2", "BSD-3", "DOG-14", "DOG-15");

        // BSD-1 and BSD-4 share this issue type even though their request types differ, which the
        // request type searches tell apart.
        assertSearchContainsOnly("issuetype = 'IT Help'", "BSD-1", "BSD-4");

        // The custom type is found by its plain name and by its suffixed name, giving the same
        // issue as its id-based key.
        assertSearchContainsOnly("'Customer Request Type' = 'CustomRT'", "BSD-4");
        assertSearchContainsOnly("'Customer Request Type' = 'CustomRT (BSD)'", "BSD-4");

        // multi select searches
        assertSearchContainsOnly("'Customer Request Type' in ('Get IT help', 'CustomRT')",
                "BSD-1", "BSD-4", "DOG-15");
        assertSearchContainsOnly("'Customer Request Type' in ('Get IT help', 'CustomRT') AND project = BSD",
                "BSD-1", "BSD-4");
        assertSearchContainsOnly("'Customer Request Type' in ('Get IT help (BSD)', 'CustomRT (BSD)')",
                "BSD-1", "BSD-4");
        assertSearchContainsOnly("'Customer Request Type' in ('bsd/get-it-help','bsd/1f46b43f-7421-42fc-aff9-42e3355a2aa0')",
                "BSD-1", "BSD-4");
        assertSearchContainsOnly("'Customer Request Type' in ('Get IT help', 'Purchase request','Request a new account', 'CustomRT')",
                "BSD-1", "BSD-2", "BSD-3", "BSD-4", "DOG-15");
        assertSearchContainsOnly("'Customer Request Type' in ('bsd/get-it-help', 'Purchase request','Request a new account', 'bsd/1f46b43f-7421-42fc-aff9-42e3355a2aa0')",
                "BSD-1", "BSD-2", "BSD-3", "BSD-4");
        assertSearchContainsOnly("'Customer Request Type' not in  ('Get IT help') and project = BSD",
                "BSD-2", "BSD-3", "BSD-4");
        assertSearchContainsOnly("'Customer Request Type' not in  ('Get IT help', 'bsd/1f46b43f-7421-42fc-aff9-42e3355a2aa0') and project = BSD",
                "BSD-2", "BSD-3");
        // The unquoted name CustomRT gives the same result as the quoted one above.
        assertSearchContainsOnly("'Customer Request Type' not in  ('Get IT help', CustomRT) and project = BSD",
                "BSD-2", "BSD-3");
        // With the suffixed name only BSD's CustomRT is excluded, while the plain "Get IT help"
        // still drops DOG-15 as well as BSD-1.
        assertSearchContainsOnly("'Customer Request Type' not in  ('Get IT help', 'CustomRT (BSD)')",
                "BSD-2", "BSD-3", "DOG-14");
        // Excluding every named type leaves only DOG-14, since issues with no request type are
        // again not returned.
        assertSearchContainsOnly("'Customer Request Type' not in ('Get IT help', 'Purchase request','Request a new account', 'CustomRT')",
                "DOG-14");
        assertSearchContainsOnly("'Customer Request Type' not in ('Purchase request','Request a new account', 'CustomRT')",
                "DOG-14", "DOG-15", "BSD-1");

        // One unknown name makes the whole query fail with 400, even though the other value is
        // valid.
        assertSearchResponse("'Customer Request Type' in ('Get IT help', 'someInvalidRequestType')", HttpStatusCode.BAD_REQUEST);
    }

    @Override
    protected void testOrderByClauses()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    // Runs the where checks; no test here calls the order-by hook.
    @Test
    public void tetsWhereClausesLucence()
    {
        testWhereClauses();
    }
}
