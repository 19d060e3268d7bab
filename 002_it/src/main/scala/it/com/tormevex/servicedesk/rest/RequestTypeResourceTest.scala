/*
 * Integration test of the request-type REST endpoints for the "kudos" service desk, run as one
 * ordered scenario: create, update, reorder, delete, hide types whose issue type is gone, then set
 * help text. Each private step changes server state and then checks the list from getRequestTypes,
 * whose last expected field matches the list index. Each step's expected ids, icons and positions
 * assume the steps before it have already run, so they only pass in the order the single test
 * calls them. Every step calls getIcons again to look up icon ids by index.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.jira.testkit.client.IssueTypeControl
import com.atlassian.servicedesk.webtest.client.{RequestTypeClientScala, ServiceDeskAdminClient}
import com.atlassian.servicedesk.webtest.constants.TestConstants
import com.atlassian.servicedesk.webtest.fixtures.RestClient
import com.atlassian.servicedesk.webtest.json.models.RequestTypeResponse
import it.com.tormevex.servicedesk.backdoor.SystemIconsReloadBackdoorClient
import it.com.tormevex.servicedesk.client.requesttype.icon.RequestTypeIconsClient
import it.com.tormevex.servicedesk.data.constants.RequestTypesConstants
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.KudosTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.matchers.ServiceDeskModelMatchers._
import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class RequestTypeResourceTest
  extends ServiceDeskFunSuite
    with RestSupport
    with ServiceDeskTestMatcher
    with RequestTypeClientScala
    with ServiceDeskAdminClient
    with ServiceDeskDataRestore
    with KudosTestData
    with TestConstants
    with RequestTypesConstants
{
  /**
   * Base path used to build the reference target for moveRequestType; appending "/3" points at the
   * request type with id 3.
   */
  final val RTRestUrl = "rest/servicedesk/1/kudos/request-types"

  /**
   * Reloads the system icons through the backdoor as admin, then returns the system avatars for
   * avatar owner 10000L; callers index it from 1 to 4, so at least five system icons must be
   * present.
   */
  private def getIcons() = {
    val systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(instanceBaseUrl.toString())
    systemIconsReloadBackdoorClient.asAdmin()
    systemIconsReloadBackdoorClient.reload()
    val requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(instanceBaseUrl.toString, ""))
    requestTypeIconsClient.getAllAvatars(10000L).right().get().getSystem
  }

  /**
   * Creates four types in the order Shi, San, Ni, Ichi, and the list then shows Ichi first: each
   * new type goes to the front. The four new types fill indices 0 to 3 and the three existing
   * types move to 4 to 6 in their old order.
   */
  private def addRequestTypes(): Unit = {
    val avatars = getIcons

    // Read before anything is created, so the three existing types' icons can be checked later,
    // when they have moved to indices 4 to 6.
    val originalRequestTypes = getRequestTypes("kudos")

    createRequestType("kudos", "Shi", avatars.get(4).getId, 6, "Four", List("General"))
    createRequestType("kudos", "San", avatars.get(3).getId, 6, "Three", List("General"))
    createRequestType("kudos", "Ni", avatars.get(2).getId, 6, "Two", List("General"))
    createRequestType("kudos", "Ichi", avatars.get(1).getId, 6, "One", List("General"))

    var addedRequestTypes = getRequestTypes("kudos")
    addedRequestTypes.head should beLike(new RequestTypeResponse(-1, 1, "ichi", avatars.get(1).getId, 6, "Ichi", "One", "", RTGroups, 0))
    addedRequestTypes(1) should beLike(new RequestTypeResponse(-1, 1, "ni", avatars.get(2).getId, 6, "Ni", "Two", "", RTGroups, 1))
    addedRequestTypes(2) should beLike(new RequestTypeResponse(-1, 1, "san", avatars.get(3).getId, 6, "San", "Three", "", RTGroups, 2))
    addedRequestTypes(3) should beLike(new RequestTypeResponse(-1, 1, "shi", avatars.get(4).getId, 6, "Shi", "Four", "", RTGroups, 3))
    addedRequestTypes(4) should beLike(new RequestTypeResponse(-1, 1, "default005", originalRequestTypes.head.icon, 7, "Big Kudos - Detailed", "", "", RTGroups, 4))
    addedRequestTypes(5) should beLike(new RequestTypeResponse(-1, 1, "default006", originalRequestTypes(1).icon, 7, "Big Kudos - Quick", "", "", RTGroups, 5))
    addedRequestTypes(6) should beLike(new RequestTypeResponse(-1, 1, "kudos", originalRequestTypes(2).icon, 6, "Kudos", "", "", RTGroups, 6))
  }

  /**
   * Ids 3, 2 and 1 are the existing types: the assertions show id 3 is key "kudos" at index 6, id
   * 2 is "default006" at index 5 and id 1 is "default005" at index 4. Their positions are
   * unchanged. Ids 2 and 1 move to issue type 7, which the missing-issue-type step depends on.
   */
  private def updateRequestTypes(): Unit = {
    val avatars = getIcons

    updateRequestType("kudos", 3, "Unus", avatars.get(1).getId, 6, "One", List("General"))
    updateRequestType("kudos", 2, "Duos", avatars.get(2).getId, 7, "Two", List("General"))
    updateRequestType("kudos", 1, "Tres", avatars.get(3).getId, 7, "Three", List("General"))

    var updatedRequestTypes = getRequestTypes("kudos")
    updatedRequestTypes(4) should beLike(new RequestTypeResponse(-1, 1, "default005", avatars.get(3).getId, 7, "Tres", "Three", "", RTGroups, 4))
    updatedRequestTypes(5) should beLike(new RequestTypeResponse(-1, 1, "default006", avatars.get(2).getId, 7, "Duos", "Two", "", RTGroups, 5))
    updatedRequestTypes(6) should beLike(new RequestTypeResponse(-1, 1, "kudos", avatars.get(1).getId, 6, "Unus", "One", "", RTGroups, 6))
  }

  /**
   * Moves id 2 ("default006") to position 0 with "First". The other six keep their relative order,
   * each shifted down one, so "kudos" stays last at 6.
   */
  private def moveRequestTypeFirst(): Unit = {
    val avatars = getIcons
    moveRequestType("kudos", 2, "First", "")

    var reorderedFirstRequestTypes = getRequestTypes("kudos")
    reorderedFirstRequestTypes(0) should beLike(new RequestTypeResponse(-1, 1, "default006", avatars.get(2).getId, 7, "Duos", "Two", "", RTGroups, 0))
    reorderedFirstRequestTypes(1) should beLike(new RequestTypeResponse(-1, 1, "ichi", avatars.get(1).getId, 6, "Ichi", "One", "", RTGroups, 1))
    reorderedFirstRequestTypes(2) should beLike(new RequestTypeResponse(-1, 1, "ni", avatars.get(2).getId, 6, "Ni", "Two", "", RTGroups, 2))
    reorderedFirstRequestTypes(3) should beLike(new RequestTypeResponse(-1, 1, "san", avatars.get(3).getId, 6, "San", "Three", "", RTGroups, 3))
    reorderedFirstRequestTypes(4) should beLike(new RequestTypeResponse(-1, 1, "shi", avatars.get(4).getId, 6, "Shi", "Four", "", RTGroups, 4))
    reorderedFirstRequestTypes(5) should beLike(new RequestTypeResponse(-1, 1, "default005", avatars.get(3).getId, 7, "Tres", "Three", "", RTGroups, 5))
    reorderedFirstRequestTypes(6) should beLike(new RequestTypeResponse(-1, 1, "kudos", avatars.get(1).getId, 6, "Unus", "One", "", RTGroups, 6))
  }

  /**
   * Moves id 1 ("default005") after the type with id 3 ("kudos"). Before the move they sit at 5
   * and 6; afterwards "kudos" is at 5 and "default005" at 6.
   */
  private def moveRequestTypeDown(): Unit = {
    val avatars = getIcons
    moveRequestType("kudos", 1, "", RTRestUrl + "/3")

    var reorderedDownRequestTypes = getRequestTypes("kudos")
    reorderedDownRequestTypes(0) should beLike(new RequestTypeResponse(-1, 1, "default006", avatars.get(2).getId, 7, "Duos", "Two", "", RTGroups, 0))
    reorderedDownRequestTypes(1) should beLike(new RequestTypeResponse(-1, 1, "ichi", avatars.get(1).getId, 6, "Ichi", "One", "", RTGroups, 1))
    reorderedDownRequestTypes(2) should beLike(new RequestTypeResponse(-1, 1, "ni", avatars.get(2).getId, 6, "Ni", "Two", "", RTGroups, 2))
    reorderedDownRequestTypes(3) should beLike(new RequestTypeResponse(-1, 1, "san", avatars.get(3).getId, 6, "San", "Three", "", RTGroups, 3))
    reorderedDownRequestTypes(4) should beLike(new RequestTypeResponse(-1, 1, "shi", avatars.get(4).getId, 6, "Shi", "Four", "", RTGroups, 4))
    reorderedDownRequestTypes(5) should beLike(new RequestTypeResponse(-1, 1, "kudos", avatars.get(1).getId, 6, "Unus", "One", "", RTGroups, 5))
    reorderedDownRequestTypes(6) should beLike(new RequestTypeResponse(-1, 1, "default005", avatars.get(3).getId, 7, "Tres", "Three", "", RTGroups, 6))
  }

  /**
   * Moves id 3 ("kudos") after id 2 ("default006"), so it jumps from index 5 to index 1 and the
   * four new types shift down to 2 to 5.
   */
  private def moveRequestTypeUp(): Unit = {
    val avatars = getIcons
    moveRequestType("kudos", 3, "", RTRestUrl + "/2")

    var reorderedUpRequestTypes = getRequestTypes("kudos")
    reorderedUpRequestTypes(0) should beLike(new RequestTypeResponse(-1, 1, "default006", avatars.get(2).getId, 7, "Duos", "Two", "", RTGroups, 0))
    reorderedUpRequestTypes(1) should beLike(new RequestTypeResponse(-1, 1, "kudos", avatars.get(1).getId, 6, "Unus", "One", "", RTGroups, 1))
    reorderedUpRequestTypes(2) should beLike(new RequestTypeResponse(-1, 1, "ichi", avatars.get(1).getId, 6, "Ichi", "One", "", RTGroups, 2))
    reorderedUpRequestTypes(3) should beLike(new RequestTypeResponse(-1, 1, "ni", avatars.get(2).getId, 6, "Ni", "Two", "", RTGroups, 3))
    reorderedUpRequestTypes(4) should beLike(new RequestTypeResponse(-1, 1, "san", avatars.get(3).getId, 6, "San", "Three", "", RTGroups, 4))
    reorderedUpRequestTypes(5) should beLike(new RequestTypeResponse(-1, 1, "shi", avatars.get(4).getId, 6, "Shi", "Four", "", RTGroups, 5))
    reorderedUpRequestTypes(6) should beLike(new RequestTypeResponse(-1, 1, "default005", avatars.get(3).getId, 7, "Tres", "Three", "", RTGroups, 6))
  }

  /**
   * The three types left are the existing ones, so ids 4 to 7 are the four created in
   * addRequestTypes. The survivors keep their order and are renumbered to positions 0 to 2.
   */
  private def deleteRequestTypes(): Unit = {
    val avatars = getIcons
    deleteRequestType("kudos", 5)
    deleteRequestType("kudos", 7)
    deleteRequestType("kudos", 4)
    deleteRequestType("kudos", 6)

    var requestTypesAfterDelete = getRequestTypes("kudos")
    requestTypesAfterDelete.length should be(3)

    requestTypesAfterDelete(0) should beLike(
      new RequestTypeResponse(-1, 1, "default006", avatars.get(2).getId, 7, "Duos", "Two", "", RTGroups, 0))

    requestTypesAfterDelete(1) should beLike(
      new RequestTypeResponse(-1, 1, "kudos", avatars.get(1).getId, 6, "Unus", "One", "", RTGroups, 1))

    requestTypesAfterDelete(2) should beLike(
      new RequestTypeResponse(-1, 1, "default005", avatars.get(3).getId, 7, "Tres", "Three", "", RTGroups, 2))
  }

  /**
   * Starts from the three types left by deleteRequestTypes. After the update step, "default006"
   * and "default005" use issue type 7 and "kudos" uses 6, so removing issue type 7 leaves one type
   * in the list.
   */
  private def ignoreRequestTypesWithMissingIssueTypes(): Unit = {
    val issueTypeControl = new IssueTypeControl(environmentData)

    getRequestTypes("kudos").length should be(3)

    // Delete the issue type used by two of the request types.
    issueTypeControl.deleteIssueType(7L)

    getRequestTypes("kudos").length should be(1)
  }

  /**
   * Creates a fresh type and sets its help text by id. It then finds the type in the list by that
   * id; Option.get throws if it is missing. The description is checked as well, to confirm that
   * updating help text leaves it unchanged.
   */
  def setHelpText(): Unit = {
    val avatars = getIcons
    val reqType: RequestTypeResponse = createRequestType("kudos", "Shi", avatars.get(4).getId, 6, "description", List("General"))
    updateHelpText("kudos", reqType.id, "helpText")
    val requestType: RequestTypeResponse = getRequestTypes("kudos").find(r => r.id == reqType.id).get

    requestType.helpText should equal("helpText")
    requestType.description should equal("description")
  }

  // Restores the kudos service desk data before the test, so ids 1 to 3 and the three existing
  // types are in a known state.
  before {
    setupKudosServiceDesk()
  }

  // All steps run inside one test because each relies on the state left by the one before.
  // Reordering these calls would break their expected ids and positions.
  test("Request Types REST") {
    rest.asPatricia
    addRequestTypes()
    updateRequestTypes()
    moveRequestTypeFirst()
    moveRequestTypeDown()
    moveRequestTypeUp()
    deleteRequestTypes()
    ignoreRequestTypesWithMissingIssueTypes()
    setHelpText()
  }
}
