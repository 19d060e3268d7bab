/*
 * Holds the property key, host name and password for a mocked mail store.
 */
package it.com.tormevex.servicedesk.data.constants

object SDIntegrationTestMailStoreURLProvider {
  val MAIL_STORE_MOCK_RUN_KEY = "sd.od.mail.store.mock.run"
  val MOCK_HOST_NAME = "mock.testmail.example"
  val MOCK_PASSWORD = "password"
}
