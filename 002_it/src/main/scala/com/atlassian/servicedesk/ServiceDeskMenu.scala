// Page objects (own code): the header's service desk menu and the dialogs it opens to create a service desk or a request.
package com.atlassian.servicedesk

import com.atlassian.jira.pageobjects.dialogs.FormDialog
import com.atlassian.pageobjects.PageBinder
import com.atlassian.pageobjects.elements.PageElementFinder
import com.atlassian.pageobjects.elements.query.Poller
import com.atlassian.servicedesk.agent.queues.QueuesPage
import com.atlassian.servicedesk.portal.MainPortalPage
import javax.inject.Inject
import org.openqa.selenium.By

class ServiceDeskMenu {
  @Inject
  private var pageBinder: PageBinder = _

  @Inject
  private var elementFinder: PageElementFinder = _

  private def menu() = elementFinder.find(By.id("servicedesk-menu-dropdown"))

  def open(): ServiceDeskMenu = {
    elementFinder.find(By.id("servicedesk-menu")).click()
    Poller.waitUntilTrue(menu.timed.isVisible)
    this
  }

  private def pick(item: String): Unit = menu.find(By.cssSelector(s".js-$item")).click()

  def createServiceDesk(): CreateServiceDeskDialog = {
    pick("create-service-desk")
    pageBinder.bind(classOf[CreateServiceDeskDialog])
  }

  def createRequest(): CreateRequestDialog = {
    pick("create-request")
    pageBinder.bind(classOf[CreateRequestDialog])
  }

  /** With a single service desk the menu goes straight to its portal. */
  def createRequestInOnlyServiceDesk(portalId: String): MainPortalPage = {
    pick("create-request")
    pageBinder.bind(classOf[MainPortalPage], portalId)
  }

  def createWelcomeToServiceDeskProject(projectKey: String): WelcomeOverlay = {
    pick("create-welcome-project")
    pageBinder.bind(classOf[WelcomeOverlay])
  }
}

/** The dialog that creates a service desk project or enables one on an existing project. */
class CreateServiceDeskDialog extends FormDialog("sd-create-service-desk-dialog") {
  def createNew(name: String): QueuesPage = {
    find(By.cssSelector("input[value='new']")).click()
    find(By.name("name")).clear().`type`(name)
    val key = find(By.name("key")).getValue
    submit(By.cssSelector("button[type='submit']"))
    pageBinder.bind(classOf[QueuesPage], key)
  }

  def enableExisting(name: String, key: String): QueuesPage = {
    find(By.cssSelector("input[value='existing']")).click()
    find(By.cssSelector(s"select[name='project'] option[value='$key']")).select()
    submit(By.cssSelector("button[type='submit']"))
    pageBinder.bind(classOf[QueuesPage], key)
  }
}

/** The dialog that picks the portal to raise a request in. */
class CreateRequestDialog extends FormDialog("sd-create-request-dialog") {
  def createRequest(portalKey: String): MainPortalPage = {
    find(By.cssSelector(s"[data-portal-key='$portalKey']")).click()
    pageBinder.bind(classOf[MainPortalPage], portalKey)
  }
}

/** The overlay shown when the welcome project has been created. */
class WelcomeOverlay extends FormDialog("sd-welcome-overlay") {
  def dismiss(): Unit = submit(By.cssSelector(".js-dismiss"))
}
