/*
 * Browser test: an unauthenticated visit to a request attachment's link must land on the customer
 * portal login page, and after a project customer logs in, the attachment's text must be shown.
 * Before each test, a temporary file is written, a customer creates a request with it over REST,
 * an admin adds a participant, and the attachment path is pulled from the request's rendered
 * comment. The after hook deletes the temporary directory.
 */
package it.com.tormevex.servicedesk.webdriver

import java.io.File
import java.util.regex.Pattern

import com.atlassian.servicedesk.portal.CustomerLoginPage
import com.atlassian.servicedesk.webtest.client.{IssueAttachmentClient, RequestParticipantsClient, RequestTypeFieldClient}
import com.atlassian.servicedesk.webtest.json.models.ReqDetailsResponse
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, RestSupport, ServiceDeskWebDriverSupport}
import org.apache.commons.io.FileUtils
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.scalatest.junit.JUnitRunner

import scala.tools.nsc.io.JFile

@RunWith(classOf[JUnitRunner])
class OpenAttachmentLinkTest extends ServiceDeskFunSuite
  with RestSupport
  with ServiceDeskWebDriverSupport
  with IssueAttachmentClient
  with RequestTypeFieldClient
  with BasicTestSetup with RequestParticipantsClient {

  private var testDirectory: JFile = _
  private val attachmentFileName = "attachment.txt"
  private val attachmentContent = "this is attachment content"
  /**
   * Empty until the before hook stores the path captured by getAttachmentLinkFromResponse.
   */
  private var attachmentLink = ""

  before {
    testDirectory = createTemporaryDirectory
    val attachmentFile: File = new File(testDirectory, attachmentFileName)
    FileUtils.writeStringToFile(attachmentFile, attachmentContent)
    backdoor.signupBackdoorClient.enableOpenAccess(projectOneId)
    val response = createIssueWithAttachment(attachmentFile)
    // createIssueWithAttachment left REST acting as the customer, so identity is switched to admin
    // before participants are set.
    rest.asAdmin()
    setRequestParticipants(List(NO_PROJECT_AGENT), response.key)
    attachmentLink = getAttachmentLinkFromResponse(response)
  }

  after {
    FileUtils.deleteDirectory(testDirectory)
  }

  test("Redirect customer to portal log in page, when unauthenticated user try to open attachment") {
    goToAttachmentLink(attachmentLink)
    driver.getCurrentUrl shouldEventually include("servicedesk/customer/user/login")
    product.getPageBinder.bind(classOf[CustomerLoginPage]).loginWithoutDestination(CUSTOMER_FOR_PROJECT_ONE, CUSTOMER_FOR_PROJECT_ONE)

    verifyAttachmentOpened()
  }

  private def createIssueWithAttachment(attachmentFile: JFile): ReqDetailsResponse = {
    rest.as(CUSTOMER_FOR_PROJECT_ONE)
    val attachmentResponse = uploadAttachmentWithOctetStream(projectOneId, projectOneGetItHelpRequestTypeId, attachmentFile)
    // Delegates to the inherited overload with named arguments, passing the upload response.
    createIssueWithAttachment(
      portalId = projectOnePortalId,
      requestTypeId = projectOneGetItHelpRequestTypeId,
      reporter = CUSTOMER_FOR_PROJECT_ONE,
      summary = "this is an issue with attachment", response = attachmentResponse)
  }

  private def getAttachmentLinkFromResponse(response: ReqDetailsResponse): String = {
    // captures the attachment path (after the context path) from the rendered comment's link
    val pattern: Pattern = Pattern.compile("""a href=".*""" + product.getProductInstance.getContextPath + """(.*/secure/attachment/.*""" + attachmentFileName + """\?fromIssue=\d+)"""", Pattern.MULTILINE)
    // An empty activity stream or a missing comment throws here, before the regex runs.
    val renderedComment = response.issue.activityStream.head.comment.get
    val matcher = pattern.matcher(renderedComment)
    if (matcher.find()) {
      return matcher.group(1)
    }
    throw new RuntimeException("Could not extract an attachment link from the response")
  }

  private def goToAttachmentLink(attachmentLink: String): Unit = {
    // The captured path is appended to the base URL plus "/servicedesk/customershim".
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + "/servicedesk/customershim" + attachmentLink)
  }

  private def verifyAttachmentOpened(): Unit = {
    // Passes only when the whole body text eventually equals the file content exactly.
    driver.findElement(By.tagName("body")).getText shouldEventually be(attachmentContent)
  }
}
