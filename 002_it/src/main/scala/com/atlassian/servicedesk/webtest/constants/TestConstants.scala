// Product test framework (own code): the suite's constants (the project's TestConstants) under the framework's name.
package com.atlassian.servicedesk.webtest.constants

trait TestConstants extends it.com.tormevex.servicedesk.data.constants.TestConstants {
  /** The encoding the tests decode the browser's URLs with. */
  final val CHAR_ENCODING = "UTF-8"
}

object TestConstants extends TestConstants {
  final val KUDOS_PORTAL_ID = KudosPortalId
}
