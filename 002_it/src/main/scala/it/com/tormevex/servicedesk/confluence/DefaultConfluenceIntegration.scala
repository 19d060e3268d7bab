/*
 * Around each test, this fixture builds a Confluence space linked to the KUDOS service desk
 * project, then removes it. beforeEach creates a trusted-apps link from JIRA to Confluence and
 * creates the space over RPC as admin. It then links the project to the space through that link
 * and logs the browser into Confluence. afterEach deletes every app link on both products and
 * removes the space.
 */
package it.com.tormevex.servicedesk.confluence

import com.atlassian.Products
import com.atlassian.confluence.it.rpc.ConfluenceRpc
import com.atlassian.confluence.it.{Space, User}
import com.atlassian.confluence.pageobjects.page.NoOpPage
import it.com.tormevex.servicedesk.backdoor.AppLinksBackdoorClient
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.{ServiceDeskFunSuite, ServiceDeskWebDriverSupport}
import org.scalatest.TestData

trait DefaultConfluenceIntegration extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with EnabledKudosProjectTestData {

  val space = new Space("HD", "HelpDesk")

  val confluenceAppLinksBackdoorClient = new AppLinksBackdoorClient(Products.CONFLUENCE.getProductInstance.getBaseUrl)
  val jiraAppLinksBackdoorClient = new AppLinksBackdoorClient(environmentData.getBaseUrl.toExternalForm)

  /**
   * Built on first use in beforeEach; later tests reuse the same RPC client.
   */
  lazy val confluenceRpc = ConfluenceRpc.newInstance(Products.CONFLUENCE.getProductInstance.getBaseUrl, ConfluenceRpc.Version.V2_WITH_WIKI_MARKUP)

  override def beforeEach(testData: TestData): Unit = {
    super.beforeEach(testData)
    // The returned link id is what lets the KUDOS project be linked to the space below.
    val appLinkId = jiraAppLinksBackdoorClient.createReciprocalTrustedAppsLink(Products.CONFLUENCE)
    confluenceRpc.logIn(User.ADMIN)
    confluenceRpc.createSpace(space)
    backdoor.kbBackdoorClient().linkServiceDeskToSpace(appLinkId, "KUDOS", space.getKey)
    Products.CONFLUENCE.login(User.ADMIN, classOf[NoOpPage])
  }

  override def afterEach(testData: TestData): Unit = {
    // Base-class teardown runs before this fixture's links and space are removed.
    super.afterEach(testData)
    jiraAppLinksBackdoorClient.deleteAllAppLinks()
    confluenceAppLinksBackdoorClient.deleteAllAppLinks()
    confluenceRpc.removeSpace(space.getKey)
  }

}
