/*
 * Marks tests for the on-demand suite run against Confluence.
 */
package it.com.tormevex.servicedesk.acceptance.categories

import com.atlassian.test.categories.OnDemandSuiteTest

trait AgainstConfluenceSuiteTest extends OnDemandSuiteTest
