/*
 * Adds mail support to the data-restore test lifecycle. Each test enables the outgoing-mail
 * backdoor and starts an SMTP server after the parent setup. Teardown wraps each cleanup step in
 * Try, so a failing step does not skip the later ones.
 */
package it.com.tormevex.servicedesk

import it.com.tormevex.servicedesk.data.restore.{DataSet, ServiceDeskDataRestore}
import it.com.tormevex.servicedesk.fixtures.{MailSupportScala, TestKitObjects}
import org.scalatest._

import scala.util.Try

trait ServiceDeskWithMailSupportDataRestore extends ServiceDeskDataRestore with MailSupportScala {
  self: TestKitObjects with Suite with DataSet =>

  override def beforeEach(): Unit = {
    super.beforeEach()
    backdoor.outgoingMailBackdoorClient.enable()
    configureAndStartSmtpServer()
  }

  override def afterEach(): Unit = {
    super.afterEach()
    Try(backdoor.outgoingMailBackdoorClient.disable())
    Try(clearQueueAndMessages())
    Try(stopServer())
  }
}
