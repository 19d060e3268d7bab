/*
 * Empty marker interface extending the on-demand acceptance test category, for grouping tests.
 */
package it.com.tormevex.servicedesk.acceptance.categories;

import com.atlassian.test.categories.OnDemandAcceptanceTest;

public interface AgainstConfluenceSuiteTest extends OnDemandAcceptanceTest {
}
