/*
 * Browser-driven test that an issue can be moved to a newly created request type after a field in
 * the default field configuration becomes required. The request type is created over REST before
 * the field change, so the later request type update runs against the new requirement.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.jira.pageobjects.pages.admin.EditDefaultFieldConfigPage
import com.atlassian.servicedesk.webtest.client.RequestTypeClientScala
import com.atlassian.servicedesk.webtest.fixtures.RestClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.backdoor.SystemIconsReloadBackdoorClient
import it.com.tormevex.servicedesk.client.requesttype.icon.{AvatarBean, RequestTypeIconsClient}
import it.com.tormevex.servicedesk.fixtures.{BasicTestSetup, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.openqa.selenium.By
import org.scalatest.junit.JUnitRunner

@RunWith(value = classOf[JUnitRunner])
class ChangeRequestTypeTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with BasicTestSetup with RequestTypeClientScala {

  test("allow change request type after making field required") {
    rest.as(ADMIN)
    val issue = backdoor.issueClient().get(projectOneKey + "-1")

    // Reuses the issue's own issue type so the new request type fits the issue. The icon is the
    // first system icon, so an empty icon list fails here.
    val newRequestType = createRequestType(projectOneResponse.getPortalKey, "New Request Type", getIcons.get(0).getId, issue.fields.issuetype.id.toLong, "", List("General"))

    updateAnOptionalFieldToRequired()

    val response = updateRequestTypes(issue.id.toLong, newRequestType.id.toInt)

    response.formKey should be(newRequestType.key)
  }

  private def updateAnOptionalFieldToRequired(): Unit = {
    val editDefaultFieldConfigPage = login("admin", "admin", classOf[EditDefaultFieldConfigPage])

    // Clicks the first link whose href starts with IssueFieldRequire, whichever field that is.
    // Rebinding the page then waits for the reload.
    product.getTester.getDriver.findElement(By.cssSelector("a[href^=\"IssueFieldRequire\"]")).click()
    product.getPageBinder.bind(classOf[EditDefaultFieldConfigPage])
  }

  private def getIcons(): java.util.List[AvatarBean] = {
    val systemIconsReloadBackdoorClient = new SystemIconsReloadBackdoorClient(instanceBaseUrl.toString)
    systemIconsReloadBackdoorClient.asAdmin()
    // Icons are reloaded before listing so the system icon list is populated.
    systemIconsReloadBackdoorClient.reload()

    val requestTypeIconsClient = new RequestTypeIconsClient(new RestClient(instanceBaseUrl.toString, ""))
    // `.right.get` throws if the client returns a Left.
    requestTypeIconsClient.getAllAvatars(projectOneId).right.get.getSystem
  }

}
