/*
 * Acceptance test for changing a customer's avatar on the portal profile page. Before each test, a
 * PNG and a text file are copied from classpath resources into a JUnit temporary folder, and then
 * the request-group test data is restored. The test uploads the PNG by its absolute path and
 * expects the avatar id to change.
 */
package it.com.tormevex.servicedesk.acceptance

import java.io.File

import com.atlassian.servicedesk.portal.ProfilePage
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.data.restore.RequestGroupsTestData
import it.com.tormevex.servicedesk.fixtures.ServiceDeskWebDriverSupport
import org.apache.commons.io.{IOUtils, FileUtils}
import org.junit.{Before, Rule, Test}
import org.junit.rules.TemporaryFolder

class TestCustomerAvatar extends ServiceDeskWebDriverSupport with RequestGroupsTestData with TestConstants {
  val AVATAR_PNG: String = "test-avatar.png"
  val TEXT_FILE: String = "test.txt"
  var tempFolder: TemporaryFolder = new TemporaryFolder()

  @Rule
  def getTemporaryFolder: TemporaryFolder = tempFolder

  @Before
  override def restoreTestData(): Unit = {
    createFiles()
    // The override replaces the inherited restore, so the trait's version is called explicitly,
    // and only after the files are in place.
    super[RequestGroupsTestData].restoreTestData()
  }

  @Test
  def testUpdateAvatarSuccess(): Unit = {
    val profilePage = login("ronald", "ronald", classOf[ProfilePage], "helpdesk")

    val prevAvatarId = profilePage.getAvatarId

    profilePage.editProfile().setAvatar(getAvatarFile(AVATAR_PNG)).save()

    profilePage.getAvatarId should not be prevAvatarId
  }

  private def createFiles() = {
    val imageStream = this.getClass.getResourceAsStream("/com/atlassian/servicedesk/test/avatar/test-project-avatar.png")
    val textStream = this.getClass.getResourceAsStream("/com/atlassian/servicedesk/test/avatar/test-text-file.txt")
    // The finally block closes both streams even if a copy throws; closeQuietly also accepts a
    // null stream without throwing.
    try {
      FileUtils.copyInputStreamToFile(imageStream, new File(getTemporaryFolder.getRoot, AVATAR_PNG))
      FileUtils.copyInputStreamToFile(textStream, new File(getTemporaryFolder.getRoot, TEXT_FILE))
    } finally {
      IOUtils.closeQuietly(imageStream)
      IOUtils.closeQuietly(textStream)
    }
  }

  /**
   * setAvatar takes a path string, so the file in the temporary root is turned into an absolute
   * path.
   */
  private def getAvatarFile(fileName: String) : String = {
    new File(getTemporaryFolder.getRoot, fileName).getAbsolutePath
  }
}
