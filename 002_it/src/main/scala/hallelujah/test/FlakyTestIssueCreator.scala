/*
 * Records flaky test failures in Jira over its REST API: a caller looks up an existing issue by
 * test name with findFirstFlakyTestIssue, then either updates that issue or creates a new one, and
 * both paths render the failing results into wiki-markup text. Every method reads the
 * configuration in properties and calls through restClient, so instances must come from the
 * one-argument constructor. Each remote call blocks until Jira answers, which keeps the steps in
 * order. close releases the REST client.
 */
package hallelujah.test

import java.net.URI
import java.util

import com.atlassian.buildeng.hallelujah.api.model.TestCaseResult
import com.atlassian.jira.jql.util.JqlStringSupportImpl
import com.atlassian.jira.rest.client.api.JiraRestClient
import com.atlassian.jira.rest.client.api.domain.input._
import com.atlassian.jira.rest.client.api.domain.{BasicIssue, Comment, Issue, SearchResult}
import hallelujah.util.FlakyTestIssueCreatorProperties

import scala.collection.JavaConverters._

/**
  * Class responsible for creating/updating Jira Flaky Issues
  */
class FlakyTestIssueCreator extends AutoCloseable {

  /**
   * Assigned only by the auxiliary constructor; with the no-argument constructor it stays null and
   * every method fails.
   */
  var restClient: JiraRestClient = _

  var properties: FlakyTestIssueCreatorProperties = _

  /**
   * Builds an asynchronous client that signs each request with HTTP basic authentication, using
   * the configured user name and password.
   */
  def this(flakyTestIssueCreatorProperties: FlakyTestIssueCreatorProperties) = {
    this()
    import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory

    properties = flakyTestIssueCreatorProperties

    //Create rest client instance
    val factory: AsynchronousJiraRestClientFactory = new AsynchronousJiraRestClientFactory
    val jiraServerUri = new URI(properties.jiraServerUrl)
    restClient = factory.createWithBasicHttpAuthentication(jiraServerUri,
      properties.jiraUserName,
      properties.jiraPassword)
  }

  /**
   * Returns the created issue's reference after claim() blocks on the response; the summary is the
   * raw test name, which is what findFirstFlakyTestIssue later matches on.
   */
  def createJiraIssueForFlakyTest(testName: String, flakyTestResults: util.Collection[TestCaseResult]): BasicIssue = {
    val issueInputBuilder: IssueInputBuilder = new IssueInputBuilder(
      properties.projectKey, properties.issueTypeId, testName)
    issueInputBuilder.setDescription(createIssueDescriptionMessage(flakyTestResults))
    issueInputBuilder.setFieldValue("labels", properties.flakyTestLabels.asJava)
    issueInputBuilder.setPriorityId(properties.flakyIssuePriorityId)
    // The counter starts at 1 so that each later update adds one to it.
    issueInputBuilder.setFieldValue(properties.flakyCountFieldId, 1L)
    val basicIssuePromise = restClient.getIssueClient.createIssue(issueInputBuilder.build())
    basicIssuePromise.claim()
  }

  def updateExistingFlakyTestIssue(issue: Issue, flakyTestResults: util.Collection[TestCaseResult]) = {
    val commentText: String = createIssueDescriptionMessage(flakyTestResults)
    // The stored count is read back as a Double and incremented, e.g. 3.0 becomes 4.0.
    val flakyCount = issue.getField(properties.flakyCountFieldId).getValue.asInstanceOf[Double] + 1
    val customFieldInput: IssueInput = new IssueInputBuilder()
      .setFieldValue(properties.flakyCountFieldId, flakyCount).build()
    restClient.getIssueClient.updateIssue(issue.getKey, customFieldInput).claim()
    restClient.getIssueClient.addComment(issue.getCommentsUri, Comment.valueOf(commentText)).claim()

    // The status comes from the issue object passed in, not from Jira after the update; if it
    // matches the end status, ignoring case, the issue is moved back with the configured
    // transition.
    if (properties.endStatusName.equalsIgnoreCase(issue.getStatus.getName)) {
      restClient.getIssueClient.
        transition(issue, new TransitionInput(properties.backToStartStatusTransitionId)).claim()
    }
  }

  def findFirstFlakyTestIssue(flakyTestName: String): Option[Issue] = {
    val encodedTestName = JqlStringSupportImpl.encodeAsQuotedString(flakyTestName);
    // summary~ is a text search that can return near matches, so the result is filtered to an
    // exact, case-insensitive summary match, or None.
    val searchJQL =
      s"project='${properties.projectKey}' AND issuetype=${properties.issueTypeId} AND summary~'${encodedTestName}'"
    val searchResultPromise = restClient.getSearchClient.searchJql(searchJQL)
    val searchResult: SearchResult = searchResultPromise.get()
    searchResult.getIssues.asScala.find(_.getSummary.equalsIgnoreCase(flakyTestName))
  }

  /**
   * Results whose failure is null are skipped, so input with no failures yields an empty string.
   */
  private def createIssueDescriptionMessage(testCaseResults: util.Collection[TestCaseResult]): String = {
    val descriptionBuilder: StringBuilder = new StringBuilder()
    val runnerIdPattern = properties.runnerIdParsingPattern.r

    for (testCaseResult <- testCaseResults.asScala) {
      if (testCaseResult.failure != null) {
        // The runner id is the whole first match of the configured pattern, or "" when nothing
        // matches.
        val runnerId = runnerIdPattern.findFirstMatchIn(testCaseResult.runnerId).fold("")(_.group(0))

        descriptionBuilder.append(s"*Runner Id:${runnerId}*")
        descriptionBuilder.append('\n')
        descriptionBuilder.append(
          s"[Test Artifacts link|${properties.bambooBuildUrl}/browse/${runnerId}/artifact]")
        descriptionBuilder.append("{noformat}")
        descriptionBuilder.append('\n')
        descriptionBuilder.append(testCaseResult.failure.log)
        descriptionBuilder.append('\n')
        descriptionBuilder.append("{noformat}")
      }
    }

    descriptionBuilder.toString
  }

  override def close(): Unit = {
    restClient.close()
  }
}
