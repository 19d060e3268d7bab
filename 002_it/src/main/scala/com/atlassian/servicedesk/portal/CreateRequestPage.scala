// Page object (own code): the portal's create-request form for one request type, its fields, errors and submission.
package com.atlassian.servicedesk.portal

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage
import com.atlassian.pageobjects.elements.PageElement
import com.atlassian.pageobjects.elements.query.{ Poller, TimedCondition }
import com.atlassian.servicedesk.pageobjects.{ Portals, Waits }
import org.openqa.selenium.By
import org.openqa.selenium.support.ui.Select

import scala.collection.JavaConverters._

/** One option of a select field, by its value. */
case class SelectOption(value: String)

/** A select field of the form; getSelected is the chosen option. */
class SelectField(element: PageElement) {
  def getSelected(): Option[String] = new Select(element.asWebElement).getAllSelectedOptions.asScala.headOption.map(_.getAttribute("value"))
}

/** A multiple select field of the form; getSelected lists the chosen options. */
class MultipleSelectField(element: PageElement) {
  def getSelected(): java.util.List[SelectOption] =
    new Select(element.asWebElement).getAllSelectedOptions.asScala.map(o => SelectOption(o.getAttribute("value"))).asJava
}

class CreateRequestPage(portalId: String, requestTypeId: String) extends AbstractJiraPage {
  def this(portalId: String) = this(portalId, null)

  override def getUrl(): String = Portals.path(portalId) + "/create/" + requestTypeId

  override def isAt(): TimedCondition = elementFinder.find(By.cssSelector("form.cv-create-request")).timed.isPresent

  private def form() = elementFinder.find(By.cssSelector("form.cv-create-request"))

  def getBreadcrumbItems(): List[String] = elementFinder.findAll(By.cssSelector(".cv-breadcrumbs li")).asScala.map(_.getText.trim).toList

  def getFieldById(fieldId: String): PageElement = form.find(By.id(fieldId))

  def typeValueInField(fieldId: String, value: String): Unit = getFieldById(fieldId).clear().`type`(value)

  def selectRadioById(radioId: String): Unit = form.find(By.id(radioId)).click()

  def getRadioFields(fieldId: String): Seq[PageElement] = form.findAll(By.cssSelector(s"input[type='radio'][name='$fieldId']")).asScala

  def getSelectField(fieldId: String) = new SelectField(getFieldById(fieldId))

  def getMultipleSelectField(fieldId: String) = new MultipleSelectField(getFieldById(fieldId))

  def getCascadeSelectParentField(fieldId: String) = new SelectField(getFieldById(fieldId))

  def getCascadeSelectFirstChildField(fieldId: String) = new SelectField(getFieldById(fieldId + ":1"))

  /** Submits and returns the errors shown, by field id. */
  def submitExpectingError(): Map[String, String] = {
    form.find(By.cssSelector("input[type='submit'], button[type='submit']")).click()
    Poller.waitUntilTrue(form.find(By.cssSelector(".error")).timed.isVisible)
    form.findAll(By.cssSelector(".field-group")).asScala
      .filter(_.findAll(By.cssSelector(".error")).asScala.exists(_.getText.nonEmpty))
      .map(group => group.find(By.cssSelector("input, textarea, select")).getAttribute("id") -> group.find(By.cssSelector(".error")).getText)
      .toMap
  }

  /** Submits and binds the created request; issueNumber, when given, is the number its key must end with. */
  def submit(issueNumber: String): RequestDetailsPage = {
    val before = driver.getCurrentUrl
    form.find(By.cssSelector("input[type='submit'], button[type='submit']")).click()
    Waits.until("request was not created") {
      driver.getCurrentUrl != before && (issueNumber.isEmpty || driver.getCurrentUrl.endsWith("-" + issueNumber))
    }
    val url = driver.getCurrentUrl
    pageBinder.bind(classOf[RequestDetailsPage], portalId, url.substring(url.lastIndexOf('/') + 1))
  }

  def goToHelpCenter(): SmartPortalPage = {
    elementFinder.find(By.cssSelector(".cv-breadcrumbs li:first-child a")).click()
    pageBinder.bind(classOf[SmartPortalPage])
  }
}
