/*
 * Posts one test result as JSON to a fixed HTTP endpoint through a Jersey client. On success it
 * prints the elapsed milliseconds, and on any exception it prints a notice, so a failed post never
 * fails the caller.
 */
package it.com.tormevex.servicedesk.flakeytests

import com.sun.jersey.api.client.Client
import scala.util.parsing.json._
import java.util.Date

class FlakeyTestClient() {

    val SERVICE_URL: String = "http://flakey-tests.example/tests.json"

    /**
     * Created on first use, then reused for every post from this instance.
     */
    lazy val client = new Client

    def recordTestResult(name: String, flakey: Boolean, branch: String, buildKey: String, buildNumber: String,
                         failureCause: Option[String] = None, testBefore: Option[String] = None, jiraLog: Option[String] = None, screenshot: Option[String] = None) {

        val startTime = new Date().getTime
        try {
            // absent optional values are left out of the payload
            val toSend = Map(
                "name" -> name,
                "failed" -> flakey,
                "branch" -> branch,
                "dataVersion" -> 2,
                "buildKey" -> buildKey,
                "buildNumber" -> buildNumber,
                "jiraLog" -> jiraLog.orNull,
                "testBefore" -> testBefore.orNull,
                "screenshot" -> screenshot.orNull,
                "failureCause" -> failureCause.orNull
            ).filter(e => e._2 != null)

            client.resource(SERVICE_URL).header("Content-Type", "application/json").
                    entity(JSONObject(toSend).toString()).
                    post()

            // Milliseconds since startTime, covering both building the JSON and the POST.
            val execTime = new Date().getTime - startTime
            println("Successfully published flakey result to %s in %d".format(SERVICE_URL, execTime))
        } catch {
            // Any Exception raised while building or posting the payload is caught and only
            // printed; nothing is rethrown to the caller.
            case e: Exception => {
                println("Cannot post flakey test data to %s, maybe server is down?".format(SERVICE_URL))
            }
        }
    }
}
