/*
 * Marker trait that puts a test in the OnDemand suite category.
 */
package it.com.tormevex.servicedesk.acceptance.categories

import com.atlassian.test.categories.OnDemandSuiteTest

trait AgainstUMSuiteTest extends OnDemandSuiteTest
