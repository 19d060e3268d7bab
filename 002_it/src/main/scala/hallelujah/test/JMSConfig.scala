/*
 * Builds a JMS configuration that reuses the default broker URL and prefixes the test-name queue,
 * result queue and id with the properties' queue id. The default is loaded once, lazily, from
 * system properties.
 */
package hallelujah.test

import com.atlassian.buildeng.hallelujah.jms.JMSConfiguration
import hallelujah.util.HallelujahProperties
import org.apache.commons.lang.StringUtils

object JMSConfig {

  private lazy val defaultConfiguration = JMSConfiguration.fromSystemPropertiesRespectingDefaultFile()

  def getConfiguration(hallelujahProperties: HallelujahProperties): JMSConfiguration = {

    // A blank or null queueId gives no prefix; queueId "a" turns a queue named "q" into "a-q".
    val testPrefix = if (StringUtils.isNotBlank(hallelujahProperties.queueId)) {
      s"${hallelujahProperties.queueId}-"
    } else ""

    JMSConfiguration.fromParams(defaultConfiguration.getBrokerUrl(),
      testPrefix + defaultConfiguration.getTestNameQueue,
      testPrefix + defaultConfiguration.getTestResultQueue(),
      testPrefix + defaultConfiguration.getId())
  }
}
