/*
 * Tests the service desk REST endpoints for request type groups on one portal. A before block
 * reads the portal key, the first issue type id and the first system icon id. The single test then
 * runs private steps in a fixed order that share rt1Id and rt2Id: it creates two request types
 * with overlapping groups, grows and shrinks RT1's group list, and then deletes RT1. Each step
 * asserts the state the earlier steps leave behind, so the steps cannot be reordered or run alone.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala
import com.atlassian.servicedesk.webtest.client.customerportal.PortalClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import com.atlassian.servicedesk.webtest.json.models.{GroupResponse, RequestTypeResponse}
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.backdoor.SystemIconsReloadBackdoorClient
import it.com.tormevex.servicedesk.client.requesttype.icon.{AvatarBean, RequestTypeIconsClient}
import it.com.tormevex.servicedesk.fixtures.{RestSupport, BasicTestSetup}
import it.com.tormevex.servicedesk.matchers.ModelMatchers
import org.junit.Ignore
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner
import com.atlassian.servicedesk.webtest.fixtures.RestClient

@Ignore
@RunWith(classOf[JUnitRunner])
class GroupResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher
                        with RequestTypeClientScala with PortalClient with ModelMatchers with BasicTestSetup
{
  /**
   * Set before each test; rt1Id and rt2Id are set by addRequestTypeWithGroup and read by later
   * steps.
   */
  var projectOnePortalKey: String = _

  var rt1Id: Long = _
  var rt2Id: Long = _
  var projectOneIssueTypeId: Long = _
  var iconId : Int = _

  val GENERAL = "General"
  val ALPHA   = "Alpha"
  val BETA    = "Beta"
  val THETA   = "Theta"
  val GAMMA   = "Gamma"
  val DELTA   = "Delta"
  val EPSILON = "Epsilon"
  val ETA     = "Eta"

  before {
    projectOnePortalKey = projectOneResponse.getPortalKey
    projectOneIssueTypeId = projectOneResponse.getIssueTypeResponses.get(0).getId.toLong
    iconId = getIcons().get(0).getId
  }

  private def getIcons() : java.util.List[AvatarBean] = {
    // Reloads the system icons as admin, then lists the project's system avatars; right.get throws
    // if the client returns a Left.
    val systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(instanceBaseUrl.toString)
    systemIconsReloadBackdoorClient.asAdmin()
    systemIconsReloadBackdoorClient.reload()

    val requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(instanceBaseUrl.toString(), ""))
    requestTypeIconsClient.getAllAvatars(projectOneId).right.get.getSystem
  }

  test("Groups REST") {
    rest.as(ADMIN_FOR_PROJECT_ONE)

    addRequestTypeWithGroup
    getAllGroupsForPortal
    getAllRequestTypesInGroup
    getGroupsRequestTypeIsIn
    addExistingGroupToRequestType
    addNewGroupToRequestType
    removeRequestTypeFromUsedGroup
    deleteRequestType()
  }

  private def addRequestTypeWithGroup(): Unit = {
    // RT1 (Alpha) gets Gamma and Delta, and RT2 (Epsilon) gets Gamma and Eta, so Gamma is the only
    // group they share.
    rt1Id = createRequestType(portalKey = projectOnePortalKey, name=ALPHA, requestTypeIcon = iconId, projectOneIssueTypeId, description = BETA, groups = List(GAMMA, DELTA)).id
    rt2Id = createRequestType(portalKey = projectOnePortalKey, name="Epsilon", requestTypeIcon = iconId, projectOneIssueTypeId, description = "Zeta" , groups = List(GAMMA, ETA)).id

    val requestTypes = getRequestTypes
    // The list is expected to hold RT2 at index 0 and RT1 at index 1, and the later steps rely on
    // the same positions.
    isGroupMatch(requestTypes(1).groups, Set(GAMMA, DELTA)) should be(true)
    isGroupMatch(requestTypes(0).groups, Set(GAMMA, ETA)) should be (true)
  }

  private def getAllGroupsForPortal(): Unit = {
    // General is expected besides the three groups created above.
    groupsShouldBe(Set(GENERAL, GAMMA, DELTA, ETA))
  }

  private def getAllRequestTypesInGroup(): Unit = {
    val gammaGroupId = getGroupsForPortal(projectOnePortalKey).find(group => group.name.equalsIgnoreCase(GAMMA)).get.id
    val requestTypes = getRequestTypesInGroup(projectOnePortalKey, gammaGroupId).map(requestType => requestType.key)
    // The expected keys are the lowercase names of RT1 and RT2, the two request types placed in
    // Gamma.
    val expected = Set("alpha", "epsilon")

    requestTypes.toSet should equal(expected)
    requestTypes.length should equal(expected.size)
  }

  private def getGroupsRequestTypeIsIn() = {
    val groups = getGroupsForRequestType(projectOnePortalKey, rt1Id.toInt).map(group => group.name)
    val expected = Set(GAMMA, DELTA)

    groups.toSet should equal(expected)
    groups.length should equal(expected.size)
  }

  private def addExistingGroupToRequestType() = {
    updateRT1Groups(List(GAMMA, DELTA, ETA))

    val requestTypes = getRequestTypes
    isGroupMatch(requestTypes(1).groups, Set(GAMMA, DELTA, ETA)) should be(true)
    // Eta was already used by RT2, so the portal's group list stays the same.
    groupsShouldBe(Set(GENERAL, GAMMA, DELTA, ETA))
  }

  private def addNewGroupToRequestType() = {
    updateRT1Groups(List(GAMMA, DELTA, ETA, THETA))

    val requestTypes = getRequestTypes
    isGroupMatch(requestTypes(1).groups, Set(GAMMA, DELTA, ETA, THETA)) should be(true)

    // Theta did not exist before, so this update adds it to the portal's groups.
    groupsShouldBe(Set(GENERAL, GAMMA, DELTA, ETA, THETA))
  }

  private def removeRequestTypeFromUsedGroup() = {
    updateRT1Groups(List(DELTA, ETA, THETA))

    val requestTypes = getRequestTypes
    isGroupMatch(requestTypes(1).groups, Set(DELTA, ETA, THETA)) should be(true)

    // Gamma is dropped from RT1 but stays on the portal because RT2 still uses it.
    groupsShouldBe(Set(GENERAL, GAMMA, DELTA, ETA, THETA))
  }

  private def deleteRequestType() = {
    val lengthBeforeDelete = getRequestTypes.length
    // This calls the inherited two-argument overload, not the enclosing method.
    deleteRequestType(projectOnePortalKey, rt1Id.toInt)
    getRequestTypes.length should equal(lengthBeforeDelete - 1)
    // Delta and Theta were used only by RT1 and disappear with it, while Gamma and Eta remain
    // through RT2.
    groupsShouldBe(Set(GENERAL, GAMMA, ETA))
  }

  private def getRequestTypes: List[RequestTypeResponse] = getRequestTypes(projectOnePortalKey)

  private def groupsShouldBe(groupNames: Set[String]) = {
    val groups = getGroupsForPortal(projectOnePortalKey).map(group => group.name)
    groups.toSet should equal(groupNames)
    // The length check catches duplicates that the set comparison hides: [Gamma, Gamma, Eta]
    // equals {Gamma, Eta} as a set but has length 3, not 2.
    groups.length should equal(groupNames.size)
  }

  private def updateRT1Groups(groups: List[String]): Unit = {
    updateRequestType(portalKey = projectOnePortalKey, rtId = rt1Id.toInt, name = ALPHA, requestTypeIcon = iconId, projectOneIssueTypeId, description = BETA, groups = groups)
  }

  private def isGroupMatch(groups: List[GroupResponse], groupToMatch: Set[String]) : Boolean = {
    // Sorting both sides ignores order but keeps duplicates: [Delta, Gamma] against Set(Gamma,
    // Delta) sorts to [Delta, Gamma] on both sides, so the result is true.
    groupToMatch.toList.sorted == groups.map(group => group.name).sorted
  }
}
