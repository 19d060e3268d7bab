/*
 * Integration tests that create a customer portal request with an attachment that was first
 * uploaded as a temporary file, once as an octet stream and once as a multipart form. Each test
 * saves the project's open access flag and the allow-unassigned option before changing them, and
 * the after hook puts back whatever was saved. beforeEach restores data, shows the attachment
 * field on the request type and creates a random temp directory. Test bodies write a properties
 * file into it, upload it as Ronald, then createIssueAndAssert creates the request and checks the
 * activity stream; afterEach deletes the directory.
 */
package it.com.tormevex.servicedesk.rest.customerportal

import java.io._
import java.util.{Properties, Random}

import com.sun.jersey.api.client.UniformInterfaceException
import com.atlassian.servicedesk.webtest.client.customerportal.ServiceDeskWebClient
import com.atlassian.servicedesk.webtest.client.{RequestTypeFieldClient, SDCommentResourceClient, TemporaryFileResponseWithCookies}
import com.atlassian.servicedesk.webtest.json.models.ReqDetailsResponse
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.DeprecatedServiceDeskDataRestore
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.data.restore.scalatest.ABPLicenseEnabledData
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang3.StringUtils
import org.scalatest._
import spray.json._

class RequestCreateAttachmentTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskWebClient
  with DeprecatedServiceDeskDataRestore with SDCommentResourceClient with RequestTypeFieldClient with ABPLicenseEnabledData
  with TestConstants with ServiceDeskTestMatcher {

  /**
   * Set in beforeEach and read through .value in writePropertiesFile, so writing a file fails the
   * test if this is still None.
   */
  private var testDirectory: Option[File] = None
  private var allowUnassigned: Option[Boolean] = None
  private var openAccessEnabled: Option[Boolean] = None

  // Clearing before every test means after restores only settings the current test actually
  // captured, so a test that stops before saving them restores nothing.
  before {
    allowUnassigned = None
    openAccessEnabled = None
  }

  after {
    openAccessEnabled.foreach { enabled =>
      if (enabled) backdoor.abpBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)
      else backdoor.abpBackdoorClient.disableOpenAccess(ONE_PROJECT_ID)
    }
    allowUnassigned.foreach(backdoor.applicationProperties.setOption("jira.option.allowunassigned", _))
  }

  abpTest("Attachment as OCTET_STREAM during request create") {
    // The original value is captured before it is changed so the after hook can restore it.
    openAccessEnabled = Some(backdoor.abpBackdoorClient.isOpenAccessEnabled(ONE_PROJECT_ID))
    //enable open access.
    backdoor.abpBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)

    allowUnassigned = Some(backdoor.applicationProperties.getOption("jira.option.allowunassigned"))
    backdoor.applicationProperties.setOption("jira.option.allowunassigned", true)

    val filename = "attachment-filepath.properties"
    val key = "something"
    val value = "g;ldflkdflkklgfdlkmdfgm4w094w5erml lsdklflds dsdf"
    val file = writePropertiesFile(filename, Map[String, String](key -> value, "another" -> "gold"))

    rest asRonald()

    // The upload returns the temporary attachment id plus cookies, and both must be sent with the
    // create request.
    val uploadResponse = uploadTemporaryFileOctet(file, Some(ONE_PROJECT_ID.toLong), None)
    val summary = "Give me an Octet ...... YEAH!"

    createIssueAndAssert(filename, summary, uploadResponse)
  }

  abpTest("Attachment as Multipart Form for old IE during request create") {
    openAccessEnabled = Some(backdoor.abpBackdoorClient.isOpenAccessEnabled(ONE_PROJECT_ID))
    //enable open access.
    backdoor.abpBackdoorClient.enableOpenAccess(ONE_PROJECT_ID)

    allowUnassigned = Some(backdoor.applicationProperties.getOption("jira.option.allowunassigned"))
    backdoor.applicationProperties.setOption("jira.option.allowunassigned", true)

    val filename = "attachment-form-filepath.properties"
    val key = "something"
    val value = "hh998dfgndgnjdgdg9wwbsk"
    val file = writePropertiesFile(filename, Map[String, String](key -> value))

    rest asRonald()

    val uploadResponse = uploadTemporaryFileForm(file, Some(ONE_PROJECT_ID.toLong), None)
    val summary = "Give me an multi part of something ...... NAH!"

    createIssueAndAssert(filename, summary, uploadResponse)
  }

  override def beforeEach(testData: TestData) {
    // Names DeprecatedServiceDeskDataRestore explicitly so this trait's beforeEach is the one that
    // runs among the mixed-in traits.
    super[DeprecatedServiceDeskDataRestore].beforeEach(testData)

    makeDataCompatibleWithLicenseRolesEnabled()

    rest.asAdmin()

    //ensure the attachment field is displayed on the request type.
    val attachmentFieldId = "attachment"
    // If no created field has fieldId "attachment", -1 is passed on to showField.
    val attachmentField = createFields(ONE_IT_HELP_REQUEST_TYPE_ID, List(attachmentFieldId))
      .find(_.fieldId == attachmentFieldId).map(_.id).getOrElse(-1)
    showField(ONE_IT_HELP_REQUEST_TYPE_ID, attachmentField)

    rest.asAnonymous()

    //create the test directory.
    val tmp = System.getProperty("java.io.tmpdir")
    // A tmpdir under /var/folders/ is replaced by /tmp/; any other value is used as is.
    val tempPath = if (tmp.startsWith("/var/folders/")) "/tmp/" else tmp
    // nextInt can be negative, giving a name such as "sd-RequestCreateAttachmentTest--42"; the
    // checks below fail the test if the directory already exists or cannot be made.
    val dir = new File(FilenameUtils.concat(tempPath, "sd-RequestCreateAttachmentTest-" + (new Random()).nextInt))
    dir.exists should be(false)
    dir.mkdir should be(true)
    dir.isDirectory should be(true)

    testDirectory = Some(dir)
  }

  override def afterEach(testData: TestData) {
    super.afterEach(testData)

    testDirectory.foreach { dir =>
      // Every file must be deleted first, because deleting a non-empty directory fails.
      dir.listFiles().foreach { f =>
        f.delete() should be(true)
      }
      dir.delete() should be(true)
    }
  }

  private def createIssueAndAssert(filename: String, summary: String, uploadResponse: TemporaryFileResponseWithCookies) {

    //as Ronald create an issue with a file attached.
    //then read the issue back and ensure the attachment comment is visible.
    form().asRonald()
    // The temporary attachment id goes in the "filetoconvert" field, and the upload cookies are
    // sent with it.
    val response: ReqDetailsResponse = createDetailedBugWithAttachment(summary, uploadResponse.temporaryFileResponse.attachId, uploadResponse.cookies)

    response.reporter.value.username should be("ronald")
    response.issue.summary should be(summary)
    // Exactly one activity is expected: the requester comment produced from the attachment.
    response.issue.activityStream.size should be(1)

    val activity = response.issue.activityStream.head
    activity.`type` should be("requester-comment")
    activity.author.value should be("Ronald Dinyo")
    activity.rawComment.value should include(filename)

    val comment = activity.comment.value
    // substringBetween returns null when no href is present, which Option turns into None so
    // .value fails the test; otherwise the link must end with the uploaded file name.
    Option(StringUtils.substringBetween(comment, "href=\"", "\"")).value should endWith(filename)
  }

  private def writePropertiesFile(filename: String, props: Map[String, String]): File = {
    // Held as an Option so the finally block closes the stream only if it was opened.
    var os: Option[OutputStream] = None
    var file: File = null

    try {
      val properties: Properties = new Properties()
      props.foreach { entry => properties.setProperty(entry._1, entry._2) }

      file = new File(testDirectory.value, filename)
      os = Some(new FileOutputStream(file))

      // Properties.store writes this comment line, a date line, then the key=value pairs.
      properties.store(os.value, "This will be a very nice attachment -> comment")
    }
    finally os.foreach(_.close())

    file
  }

  private def createDetailedBugWithAttachment(summary: String, attachId: String, cookies: Option[List[javax.ws.rs.core.Cookie]]): ReqDetailsResponse = {
    // The finally clause always switches the form client back to anonymous, whether the request
    // succeeds or throws.
    try {
      val jsonString = makeServiceDeskRequestWithXsrfToken(ONE_PORTAL_ID, ONE_IT_HELP_REQUEST_TYPE_ID, Map(
        "filetoconvert" -> attachId,
        "summary" -> summary,
        "description" -> "This is a sample issue -> testing something ....."
      ), cookies)

      JsonParser(jsonString).convertTo[ReqDetailsResponse]
    } catch {
      case e: UniformInterfaceException =>
        // The server's response body is printed before rethrowing so the reason for a failed
        // create is visible in the test output.
        System.err.println(e.getResponse.getEntity(classOf[String]).toString)
        throw e
    } finally form().asAnonymous()
  }

}
