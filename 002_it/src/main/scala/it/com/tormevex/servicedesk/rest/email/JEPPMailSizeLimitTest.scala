/*
 * Declares a ScalaTest suite, run through JUnit, that mixes in data-restore, REST and
 * mail-platform test traits but whose single test only prints a message and asserts nothing.
 */
package it.com.tormevex.servicedesk.rest.email

import it.com.tormevex.servicedesk.{ServiceDeskFunSuite, ServiceDeskTestMatcher}
import it.com.tormevex.servicedesk.data.restore.ServiceDeskDataRestore
import it.com.tormevex.servicedesk.data.restore.scalatest.JEPPMailPlatformTestData
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

/**
 * The JUnitRunner annotation lets JUnit-based build tools find and run this ScalaTest suite.
 */
@RunWith(classOf[JUnitRunner])
class JEPPMailSizeLimitTest
  extends ServiceDeskFunSuite
  with ServiceDeskDataRestore
  with RestSupport
  with JEPPMailPlatformTestData
  with ServiceDeskTestMatcher {
  // This is a dummy test case
  test("Test email attachment size limit in JEPP") {
    // Only writes to standard output, so no attachment size is checked here.
    println("A dummy test case that try to import data which has large mail's attachment size")
  }
}
