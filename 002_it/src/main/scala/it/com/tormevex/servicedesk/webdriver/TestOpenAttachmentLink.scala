/*
 * Browser tests check that an attachment link taken from a newly created service desk request
 * shows the uploaded text file's content. One test opens the link while logged out, so the
 * customer must sign in first; the other logs in before opening it. Before each test a temporary
 * file is written and open access on the project is switched on, after its earlier state is saved.
 * After each test that state is restored and the directory is deleted.
 */
package it.com.tormevex.servicedesk.webdriver

import java.io.File
import java.util.regex.Pattern

import com.atlassian.servicedesk.portal.{BlankPage, CustomerLoginPage, SharedPortalPage}
import com.atlassian.servicedesk.webtest.client.{IssueAttachmentClient, RequestTypeFieldClient}
import com.atlassian.servicedesk.webtest.json.models.ReqDetailsResponse
import it.com.tormevex.servicedesk.{FailedTestScreenShot, ServiceDeskFunSuite}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import org.apache.commons.io.FileUtils
import org.openqa.selenium.By

import scala.util.Try

class TestOpenAttachmentLink
    extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskWebDriverSupport
    with FailedTestScreenShot
    with ABPLicenseEnabledData
    with ServiceDeskDataRestore
    with IssueAttachmentClient
    with RequestTypeFieldClient {
  private var testDirectory : scala.tools.nsc.io.JFile = _
  private var attachmentFile : scala.tools.nsc.io.JFile = _
  private val attachmentFileName = "attachment.txt"
  private val attachmentContent = "this is attachment content"
  private var openAccessEnabled = false

  /**
   * Takes the first activity-stream entry's comment and returns the captured path; an empty stream
   * or a missing comment throws.
   */
  def getAttachmentLinkFromResponse(response : ReqDetailsResponse) : String = {
    val pattern = Pattern.compile("a href=\".*"+product.getProductInstance.getContextPath+"(" + ".*/secure/attachment/.*"+attachmentFile.getName+")\"", Pattern.MULTILINE)
    val renderedComment = response.issue.activityStream.head.comment
    val matcher = pattern.matcher(renderedComment.get)
    if (matcher.find()) {
      matcher.group(1)
    } else {
      throw new RuntimeException("Could not extract an attachment link from the response")
    }
  }

  private def createIssueWithAttachment : ReqDetailsResponse = {
    // The file is uploaded first, and the upload response is passed to the issue creation call
    // that follows.
    val response = uploadAttachmentWithOctetStream(ONE_PROJECT_ID, ONE_IT_HELP_REQUEST_TYPE_ID, attachmentFile)
    createIssueWithAttachment(ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID, "this is an issue with attachment", response)
  }

  private def goToAttachmentLink(response : ReqDetailsResponse): Unit = {
    val attachmentUrl = getAttachmentLinkFromResponse(response)
    // The extracted path is appended to the base URL.
    product.getTester.gotoUrl(product.getProductInstance.getBaseUrl + attachmentUrl)
  }

  private def verifyAttachmentOpened() : Unit = {
    // Polls until the whole page body equals the written file content.
    driver.findElement(By.tagName("body")).getText shouldEventually be (attachmentContent)
  }

  test("Customer didn't login and then open attachment") {
    rest.asRonald()
    val response = createIssueWithAttachment

    goToAttachmentLink(response)

    // Logged out, the link is expected to redirect to the customer login page; after login, the
    // attachment itself must show.
    driver.getCurrentUrl shouldEventually include ("servicedesk/customer/user/login")
    product.getPageBinder.bind(classOf[CustomerLoginPage]).loginWithoutDestination(RONALD, RONALD)

    verifyAttachmentOpened()
  }

  test("Customer logged in and then open attachment") {
    login(RONALD, RONALD, classOf[SharedPortalPage])
    rest.asRonald()
    val response = createIssueWithAttachment

    goToAttachmentLink(response)

    verifyAttachmentOpened()
  }

  before {
    // Try ignores a failed navigation, so setup carries on.
    Try {product.getPageBinder.navigateToAndBind(classOf[BlankPage])}
    testDirectory = createTemporaryDirectory
    attachmentFile = new File(testDirectory, attachmentFileName)
    FileUtils.writeStringToFile(attachmentFile, attachmentContent)
    // Saved before enabling, so that after can restore it.
    openAccessEnabled = backdoor.abpBackdoorClient.isOpenAccessEnabled(ONE_PROJECT_ID)
    backdoor.abpBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)
  }

  after {
    if(openAccessEnabled == true){
      backdoor.abpBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)
    } else {
      backdoor.abpBackdoorClient.disableOpenAccess(ONE_PROJECT_ID)
    }
    FileUtils.deleteDirectory(testDirectory)
  }
}
