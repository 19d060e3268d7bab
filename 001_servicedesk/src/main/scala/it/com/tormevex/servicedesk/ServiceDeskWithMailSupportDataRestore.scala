/*
 * Adds outgoing mail to the data-restore test lifecycle, so each test runs against restored data
 * with a fresh mail setup. The mail client is enabled and the SMTP server started only after the
 * parent setup has run.
 */
package it.com.tormevex.servicedesk

import it.com.tormevex.servicedesk.data.restore.{DataSet, ServiceDeskDataRestore}
import it.com.tormevex.servicedesk.fixtures.{MailSupportScala, TestKitObjects}
import org.scalatest.Suite

import scala.util.Try

/**
  * Elaboration of the [[it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore]] with mail support.
  */
trait ServiceDeskWithMailSupportDataRestore extends ServiceDeskDataRestore with MailSupportScala { this: TestKitObjects with Suite with DataSet =>

  override def beforeEach() {
    super.beforeEach()
    mailSupport.enableOutgoingMailClient()
    mailSupport.configureAndStartSmtpServer()
  }

  /**
   * Parent teardown runs first. Each mail cleanup step is wrapped in Try and its failure
   * discarded, so one failing step never stops the rest.
   */
  override def afterEach() {
    super.afterEach()
    Try(mailSupport.disableOutgoingMailClient())
    Try(mailSupport.clearQueueAndMessages())
    Try(stopServer())
  }

}
