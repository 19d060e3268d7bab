/*
 * Checks that custom fields added to a request type show their preset defaults on the customer
 * portal's create-request page. Fields are created over REST before the browser login, so the page
 * opened afterwards already includes them. Each creation response is then matched by field id to a
 * page control, whose current value is compared with an expected default.
 */
package it.com.tormevex.servicedesk.webdriver

import com.atlassian.servicedesk.portal.CreateRequestPage
import com.atlassian.servicedesk.webtest.client.RequestTypeFieldClient
import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.BaseTestData
import it.com.tormevex.servicedesk.fixtures.{RestSupport, ServiceDeskWebDriverSupport}
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class CustomerPortalCustomFieldTest extends ServiceDeskFunSuite with ServiceDeskWebDriverSupport with ServiceDeskDataRestore with RestSupport with RequestTypeFieldClient with BaseTestData with ServiceDeskTestMatcher {

    test("custom portal web panel is present default values for custom fields") {
        rest.asAdmin()
        val fieldResponses = createFields(RequestTypeId, ALL_CUSTOMFIELDS)
        fieldResponses.nonEmpty should be(true)
        // Extra responses are allowed, but fewer than requested means some field was not created.
        assert(fieldResponses.size >= ALL_CUSTOMFIELDS.size)
        val requestPage = login("admin", "admin", classOf[CreateRequestPage], "1", "4")
        fieldResponses.foreach({ fieldResponse =>
            fieldResponse.fieldId match {
                case SD_RADIOBUTTON =>
                    val fields = requestPage.getRadioFields(SD_RADIOBUTTON)
                    // Only the first radio option is checked, and it must be the selected one.
                    fields.headOption.value.isSelected should be(true)
                case SD_SELECTLISTSINGLE =>
                    val field = requestPage.getSelectField(SD_SELECTLISTSINGLE)
                    // Select defaults are compared by option value string, not by visible label.
                    field.getSelected.value should be("10003")

                case SD_SELECTLIST =>
                    // For a cascading select, both the parent and its first child list carry a
                    // default.
                    val parentField = requestPage.getCascadeSelectParentField(SD_SELECTLIST)
                    val childFiled = requestPage.getCascadeSelectFirstChildField(SD_SELECTLIST)
                    parentField.getSelected.value should be("10004")
                    childFiled.getSelected.value should be("10005")
                case SD_SELECTLISTMULTI =>
                    val field = requestPage.getMultipleSelectField(SD_SELECTLISTMULTI)
                    // Only the first selected entry is checked, so extra selections would still
                    // pass.
                    field.getSelected.get(0).value should be("10002")
                case SD_TEXT =>
                    requestPage.getFieldById(SD_TEXT).getValue should be("ServiceDesk")
                case SD_TEXTMULTI =>
                    // The text area only needs to contain the word, not equal it.
                    requestPage.getFieldById(SD_TEXTMULTI).getValue.contains("Service") should be(true)
                case SD_LABELS =>
                    requestPage.getFieldById(SD_LABELS).getValue should be("ServiceDesk")
                case SD_NUMBER =>
                    requestPage.getFieldById(SD_NUMBER).getValue should be("21.09")
                case SD_URL =>
                    requestPage.getFieldById(SD_URL).getValue should be("https://www.vendor.example/")
                case SD_DATEPICKER =>
                    // Date pickers are only required to be filled, with no fixed expected value.
                    requestPage.getFieldById(SD_DATEPICKER).getValue should not be empty
                case SD_DATETIMEPICKER =>
                    requestPage.getFieldById(SD_DATETIMEPICKER).getValue should not be empty
                // Field ids without a case pass with no assertion, and the None result is
                // discarded.
                case _ => None
            }
        })
    }

}
