/*
 * Checks that a customer can change their portal avatar, in a test that ScalaTest registers as
 * ignored. The test copies bundled image and text resources into a temporary folder, logs in to
 * the profile page, uploads the image as the avatar and expects the avatar id to change.
 */
package it.com.tormevex.servicedesk.webdriver

import java.io.File

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import com.atlassian.servicedesk.portal.ProfilePage
import com.atlassian.servicedesk.webtest.constants.TestConstants
import org.apache.commons.io.{FileUtils, IOUtils}
import org.junit.rules.TemporaryFolder

class TestCustomerAvatar
    extends ServiceDeskFunSuite
    with ServiceDeskWebDriverSupport
    with ServiceDeskDataRestore
    with RequestGroupsTestData
    with TestConstants {

  val AVATAR_PNG = "test-avatar.png"
  val TEXT_FILE = "test.txt"

  /**
   * Both streams are closed in the finally block, so a failed copy does not leak the other stream.
   */
  private def createFiles(tempFolder: TemporaryFolder): Unit = {

    val inputStream = this.getClass.getResourceAsStream("/com/atlassian/servicedesk/test/avatar/test-project-avatar.png")

    val textStream = this.getClass.getResourceAsStream("/com/atlassian/servicedesk/test/avatar/test-text-file.txt")

    try {

      FileUtils
        .copyInputStreamToFile(inputStream, new File(tempFolder.getRoot, AVATAR_PNG))

      FileUtils
        .copyInputStreamToFile(textStream, new File(tempFolder.getRoot, TEXT_FILE))

    } finally {
      IOUtils.closeQuietly(inputStream)
      IOUtils.closeQuietly(textStream)
    }
  }

  /**
   * Returns an absolute path, which setAvatar receives as the file to upload.
   */
  private def getAvatarFile(tempFolder: TemporaryFolder, fileName: String): String = {
    new File(tempFolder.getRoot, fileName).getAbsolutePath
  }

  ignore("Test update Avatar") {

    val tempFolder = new TemporaryFolder()
    // create() must run first, because TemporaryFolder.getRoot fails before the folder exists.
    tempFolder.create()
    createFiles(tempFolder)
    val profilePage =
      login("ronald", "ronald", classOf[ProfilePage], "helpdesk")
    // The id is captured before saving so the later comparison shows that a new avatar was stored.
    val prevAvatarId = profilePage.getAvatarId
    profilePage
      .editProfile()
      .setAvatar(getAvatarFile(tempFolder, AVATAR_PNG))
      .save()

    profilePage.getAvatarId should not be prevAvatarId

  }

}
