/*
 * Two integration tests submit the same kudos form, one without an XSRF token and one with it, and
 * check that only the tokened request returns a page that echoes the summary.
 */
package it.com.tormevex.servicedesk.rest

import it.com.tormevex.servicedesk.client.ServiceDeskWebClient
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.KudosTestData
import it.com.tormevex.servicedesk.matchers.ScalaTestMatchers
import org.junit.Test

class CustomerWebResourceTest extends ScalaTestMatchers with ServiceDeskWebClient with KudosTestData with TestConstants {

  /**
   * Both tests send these same field values, so the XSRF token is the only difference between
   * them.
   */
  val summary = "giving admin a bottle of wine kudos"
  val userName = "admin"
  val gift = "10000"

  @Test
  def checkXsrfFails(): Unit = {
    form asRonald()
    val res = makeServiceDeskRequestNoXsrfToken("kudos", "default005", Map("customfield_10000" -> userName, "customfield_10001" -> gift, "summary" -> summary))
    // Either a 404 page or an error page counts as a rejection.
    res should (include("Not Found (404)") or include("Oops"))
  }

  @Test def checkXsrfSucceeds(): Unit = {
    // Data is restored before the kudos service desk is set up.
    restoreVpDevData
    setupKudosServiceDesk
    form asRonald ()
    val res = makeServiceDeskRequestWithXsrfTokenStatus("kudos", "default005", Map("customfield_10000" -> userName, "customfield_10001" -> gift, "summary" -> summary), 200)
    res should include(summary)
  }

}
