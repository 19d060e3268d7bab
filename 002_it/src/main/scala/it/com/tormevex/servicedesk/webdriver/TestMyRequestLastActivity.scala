package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.issue.CollapsedComments
import com.atlassian.servicedesk.jira.AboutPage
import com.atlassian.servicedesk.portal._
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite, ServiceDeskWithMailSupportDataRestore}
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport

class TestMyRequestLastActivity extends ServiceDeskFunSuite
  with ServiceDeskWithMailSupportDataRestore
  with ServiceDeskWebDriverSupport
  with FailedTestScreenShot
  with ABPLicenseEnabledData {

  /**
   * Holds null until the first before block runs; None means this test never touched the setting,
   * so the after block restores nothing.
   */
  private var allowUnassigned: Option[Boolean] = _

  before {
    // Cleared per test so a value saved by an earlier test is not written back again.
    allowUnassigned = None
  }

  after {
    // restore the "allow unassigned" setting if the test changed it
    allowUnassigned.foreach { allow =>
      // Puts back the value read before the test changed it, so the changed setting does not leak
      // into later tests.
      backdoor.applicationProperties().setOption("jira.option.allowunassigned", allow)
    }
  }

  abpTest("Customers shouldn't see internal changes my requests page") {
    // allow unassigned issues, remembering the previous setting
    allowUnassigned = Some(backdoor.applicationProperties().getOption("jira.option.allowunassigned"))
    // Must come after the read above; otherwise the saved value would already be true.
    backdoor.applicationProperties().setOption("jira.option.allowunassigned", true)

    // create a new customer request
    val mainPortalPage: MainPortalPage = login(RONALD, RONALD, classOf[MainPortalPage], KUDOS_PORTAL_ID.toString)
    val createRequestPage: CreateRequestPage = mainPortalPage.selectRequestType("Big Kudos - Detailed")
    createRequestPage.typeValueInField("summary", "Kudos for waldo")
    createRequestPage.selectRadioById("customfield_100011")
    createRequestPage.typeValueInField("customfield_10000", "waldo")
    val requestDetailsPage: RequestDetailsPage = createRequestPage.submit("1")

    // post an external comment on the customer request
    requestDetailsPage.addComment("External comment from customer in Portal")

    login(PATRICIA, PATRICIA, classOf[AboutPage])
    // Assumes the request just created is the first issue in the project.
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/browse/$KUDOS_KEY-1")
    val collapsedComment1 = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()

    // post an internal comment on the customer request
    val expandedInternalComment1 = collapsedComment1.focusComment().switchToInternal()
    expandedInternalComment1.typeCommentAndSubmit("Internal comment from agent in JIRA")

    login(WALDO, WALDO, classOf[AboutPage])
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/browse/$KUDOS_KEY-1")
    val collapsedComment2 = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()

    // post an internal comment on the customer request
    val expandedInternalComment2 = collapsedComment2.focusCommentInternal()
    expandedInternalComment2.typeCommentAndSubmit("Internal comment from collaborator in JIRA")

    // the customer's latest activity shows their own comment, not the internal ones
    val myRequestsPage: MyRequestsPage = login(RONALD, RONALD, classOf[MyRequestsPage])
    // Two internal comments were added after Ronald's, yet his comment must still be the latest
    // activity shown.
    myRequestsPage.getFirstRequestLatestActivity() shouldEventually include(s"Comment by $RONALD_FULL_NAME")

    // post an external comment on the customer request
    login(PATRICIA, PATRICIA, classOf[AboutPage])
    product.getTester.gotoUrl(s"${product.getProductInstance.getBaseUrl}/browse/$KUDOS_KEY-1")
    val collapsedComment3 = product.getPageBinder.delayedBind(classOf[CollapsedComments]).bind()
    val expandedExternalComment = collapsedComment3.focusComment()
    expandedExternalComment.typeCommentAndSubmit("External comment from agent in JIRA")

    // the customer's latest activity shows the agent's external comment
    val myRequestsPage2: MyRequestsPage = login(RONALD, RONALD, classOf[MyRequestsPage])
    // The agent's external comment is newer than Ronald's, so it must replace it as the latest
    // activity.
    myRequestsPage2.getFirstRequestLatestActivity() shouldEventually include(s"Comment by $PATRICIA_FULL_NAME")
  }

}
