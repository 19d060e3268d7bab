/*
 * Integration test of how the reporter-comment upgrade task changes what a request participant
 * sees in the portal activity stream. It creates a request with RONALD as reporter, enables
 * participants and adds WALDO, and lets RONALD comment before the upgrade task runs. After the
 * task it adds one more RONALD comment the same way and one portal comment. It then checks that
 * WALDO sees the pre-upgrade comment and the portal comment, but not the later one.
 */
package it.com.tormevex.servicedesk.rest

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.{SDCommentResourceClient, _}
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher

class AsyncUpgradeMarkReporterCommentsAsPublicTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskDataRestore
  with ABPLicenseEnabledData with ServiceDeskTestMatcher with SDCommentResourceClient with ServiceDeskWebClient
  with CustomerModelsClient with AsyncUpgradeTaskClient with ParticipantSettingsClient with RequestParticipantsClient {

  /**
   * Passes only if every expected subtext occurs in some comment and both sets have the same size,
   * so an extra comment fails it. Because inputs are sets, identical comment HTML strings
   * collapse: two equal comments plus one expected subtext would pass.
   */
  private def assertCommentsContainSubtext(commentHtmlStrings: Set[String], expectedCommentSubtexts: Set[String]): Unit = {
    expectedCommentSubtexts.foreach(expectedCommentSubtext => assert(commentHtmlStrings.exists(_.contains(expectedCommentSubtext)),
      s"Expected to find comment '$expectedCommentSubtext' as subtext in set: $commentHtmlStrings"))
    val numComments = commentHtmlStrings.size
    val expectedNumComments = expectedCommentSubtexts.size
    assert(numComments == expectedNumComments, s"""
         |Expected to find $expectedNumComments comments but $numComments were present.
         |Expected list of subtexts: $expectedCommentSubtexts
         |Actual list of HTML comment strings: $commentHtmlStrings
         |""".stripMargin)
  }

  /**
   * Files a kudos request as admin with RONALD as reporter. The key drives the later comment and
   * participant calls; the numeric id is needed for the portal comment.
   */
  def createKudosRequest(): (String, Long) = {
    form.executeAsUser(ADMIN, ADMIN) {
      val issueJsonResponse = makeServiceDeskRequestWithXsrfToken(
        KUDOS_PORTAL_ID,
        KUDOS_REQUEST_TYPE_ID,
        Map(
          NOMINEE_FIELD_NAME -> ASHTON,
          GIFT_FIELD_NAME -> "10000",
          "summary" -> "AsyncUpgradeMarkReporterCommentsAsPublicTest",
          "reporter" -> RONALD
        ))
      val key = getIssueKeyFromIssueJson(issueJsonResponse)
      val id = getIssueIdFromIssueJson(issueJsonResponse)
      (key, id)
    }
  }

  test("Test async upgrade reporter comments should be marked as public") {
    val (issueKey: String, issueId: Long) = createKudosRequest()

    rest.executeAsUser(ADMIN, ADMIN) {
      // Adds the participant field to screens, then enables participant management and makes WALDO
      // a participant, giving a non-reporter viewer.
      runIndependentUpgradeTaskByClassName("AsyncUpgradeTaskAddParticipantFieldToScreens")
      setParticipantSettings(KUDOS_KEY, manageEnabled = true, autocompleteEnabled = false)
      setRequestParticipants(List(WALDO), issueKey)
    }

    val internalCommentBeforeUpgrade = "reporter internal comment before async upgrade"
    val internalCommentAfterUpgrade = "reporter internal comment after upgrade"
    val publicCommentAfterUpgrade = "reporter comment on portal"

    commentIssue(issueKey, internalCommentBeforeUpgrade, RONALD)

    // Baseline: before the upgrade task, WALDO's stream holds exactly one item, RONALD's first
    // comment.
    rest.executeAsUser(WALDO, WALDO) {
      val reqDetails = getReqDetailsModel(issueKey, KUDOS_PORTAL_ID)
      val activityStream = reqDetails.reqDetails.get.issue.activityStream
      activityStream.length should be(1)
      assert(activityStream.head.comment.get.contains(internalCommentBeforeUpgrade))
    }

    rest.executeAsUser(ADMIN, ADMIN) {
      runIndependentUpgradeTaskByClassName("AsyncUpgradeTaskMarkReporterCommentsAsPublic")
    }

    commentIssue(issueKey, internalCommentAfterUpgrade, RONALD)

    rest.executeAsUser(RONALD, RONALD) {
      makeCustomerPortalComment(issueId, publicCommentAfterUpgrade)
    }

    rest.executeAsUser(WALDO, WALDO) {
      val reqDetails = getReqDetailsModel(issueKey, KUDOS_PORTAL_ID)
      val activityStream = reqDetails.reqDetails.get.issue.activityStream
      // `comment.get` throws if any activity item carries no comment.
      val comments = activityStream.map { activityItem => activityItem.comment.get }
      // The post-upgrade comment is left out, and the size check fails if WALDO can see it.
      assertCommentsContainSubtext(comments.toSet,
        Set(internalCommentBeforeUpgrade, publicCommentAfterUpgrade))
    }
  }
}
