/*
 * Browser tests for editing and adding request types in the KUDOS project, each logged in as
 * patricia.
 */
package it.com.tormevex.servicedesk.acceptance

import it.com.tormevex.servicedesk.data.restore.EnabledKudosProjectTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.junit.Test

class TestRequestTypes extends ServiceDeskWebDriverSupport with EnabledKudosProjectTestData {

  @Test
  def testInlineEditQueueAndIntro(): Unit = {
    var reqTypesPage = loginPatriciaToRequestTypes("KUDOS")

    reqTypesPage.setName("Updated name").setIntro("Updated Intro")
    // Reloading the page checks that the edits were saved, not just shown inline. The checks poll
    // because saving may finish later.
    reqTypesPage = goToRequestTypes("KUDOS")
    convertToTimedQuery(reqTypesPage.getName) shouldEventually be("Updated name")
    convertToTimedQuery(reqTypesPage.getIntro) shouldEventually be("Updated Intro")
  }

  @Test
  def testAddRequestType(): Unit = {
    val reqTypesPage = loginPatriciaToRequestTypes("KUDOS")
    val initialCount = reqTypesPage.getRequestTypeCount
    reqTypesPage.createNewRequestType()
    // Logging in again reloads the page and reads a fresh count, so it only rises by one if the
    // new type was saved.
    val afterReqTypesPage = loginPatriciaToRequestTypes("KUDOS")
    val afterCount = afterReqTypesPage.getRequestTypeCount

    afterCount should be(initialCount + 1)
  }

}
