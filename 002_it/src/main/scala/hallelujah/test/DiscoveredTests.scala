/*
 * Splits discovered test case names into a list to execute and a list marked ignored.
 */
package hallelujah.test

import com.atlassian.buildeng.hallelujah.api.model._

case class DiscoveredTests(executeTests: List[TestCaseName], ignoredTests: List[TestCaseName])
