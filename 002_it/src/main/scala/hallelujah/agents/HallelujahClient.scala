/*
 * Runs as a ScalaTest test that opens one JMS connection, builds a Hallelujah client whose test
 * case provider and result collector share that connection and configuration, registers listeners,
 * and then calls run on the client.
 */
package hallelujah.agents

import java.io.File
import java.util.concurrent.TimeUnit

import com.atlassian.buildeng.hallelujah.jms.JMSConnectionFactory.DeliveryMode
import com.atlassian.buildeng.hallelujah.jms._
import com.atlassian.buildeng.hallelujah.listener.{TestsRunListener, RateLimitingFailureClientListener}
import hallelujah.test.{JMSConfig, _}
import hallelujah.util.HallelujahPropertiesLoader.loadProperties
import it.com.tormevex.servicedesk.Logging
import org.scalatest.FunSuite

class HallelujahClient extends FunSuite with Logging {
  test("Run Hallelujah Client") {
    println("Creating JMS client...")
    // configure
    val config: JMSConfiguration = JMSConfig.getConfiguration(loadProperties)
    // The receive timeout is 80 minutes, passed as milliseconds: 4,800,000 ms.
    var receiveTimeout = TimeUnit.MINUTES.toMillis(80)
    // The message expiry is 3 hours, passed as milliseconds: 10,800,000 ms.
    val messageExpiry = TimeUnit.HOURS.toMillis(3)
    val preFetching = false
    val deliveryMode: DeliveryMode = DeliveryMode.NON_PERSISTENT
    // The provider and the collector built below both use this single connection, so they share
    // the same broker URL, timeouts, prefetch setting and delivery mode.
    val connection = JMSConnectionFactory.getConnection(config.getBrokerUrl(), preFetching, deliveryMode, receiveTimeout,
      messageExpiry)

    log.info(s"Creating a server with the following configuration:")

    log.info(s" JMS Configuration: $config")
    log.info(s" JMS Connection:    $connection")

    // create
    val client = new JMSHallelujahClient.Builder().buildWith(
      new JMSTestCaseProvider(config, connection), TestRunnerDispatcher, new JMSTestCaseResultCollector(config, connection))

    // register listeners
    client.registerListeners(
      new TestsRunListener(new File("target/hallelujah-executed-tests.txt")),
      new RateLimitingFailureClientListener(20, 2, TimeUnit.MINUTES),
      SystemOutTestFailureLoggerListener,
      HungBuildKillerPreventClientListener.create()
    )

    // run
    client.run()
  }
}
