/*
 * Marker category grouping on-demand suite tests run against UM.
 */
package it.com.tormevex.servicedesk.acceptance.categories

import com.atlassian.test.categories.OnDemandSuiteTest

trait AgainstUMSuiteTest extends OnDemandSuiteTest
