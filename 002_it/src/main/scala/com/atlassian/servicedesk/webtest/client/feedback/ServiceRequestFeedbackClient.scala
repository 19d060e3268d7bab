// Product test framework (own code): the request feedback calls: a project's feedback settings and question, and a customer's feedback page and rating.
package com.atlassian.servicedesk.webtest.client.feedback

import com.sun.jersey.api.client.ClientResponse
import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse
import spray.json._

/** Read as isEnabled / question, with or without parentheses, as callers do. */
case class FeedbackSettings(enabled: Boolean, questionText: String) {
  def isEnabled(): Boolean = enabled
  def question(): String = questionText
}

object FeedbackSettings extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[FeedbackSettings] = jsonFormat(FeedbackSettings.apply, "enabled", "question")
}

/** The error a rejected question answers with, keyed by the field. */
case class FeedbackQuestionError(question: String)

object FeedbackQuestionError extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[FeedbackQuestionError] = jsonFormat1(FeedbackQuestionError.apply)
}

trait ServiceRequestFeedbackClient extends RestSupport with TestConstants {

  val feedbackSettingsUrl = (projectKey: String) => serviceDeskUrl(projectKey) + "/feedback/settings"

  def getFeedbackSettings(projectKey: String): FeedbackSettings =
    rest.getJSON(feedbackSettingsUrl(projectKey)).convertTo[FeedbackSettings]

  /** Turns feedback on and answers whether the project has it on afterwards. */
  def enableFeedback(projectKey: String): Boolean = {
    rest.putJSON(feedbackSettingsUrl(projectKey) + "/enable", JsObject())
    getFeedbackSettings(projectKey).isEnabled
  }

  /** Turns feedback off and answers whether the project has it on afterwards. */
  def disableFeedback(projectKey: String): Boolean = {
    rest.putJSON(feedbackSettingsUrl(projectKey) + "/disable", JsObject())
    getFeedbackSettings(projectKey).isEnabled
  }

  def enableFeedbackWithError(projectKey: String, statusCode: Int): ErrorCollectionResponse =
    rest.putJSONWithError(feedbackSettingsUrl(projectKey) + "/enable", JsObject(), statusCode).convertTo[ErrorCollectionResponse]

  def setFeedbackQuestion(projectKey: String, question: String): Unit =
    rest.putJSON(feedbackSettingsUrl(projectKey) + "/question", JsObject("question" -> JsString(question)))

  def setFeedbackQuestionWithError(projectKey: String, question: String, statusCode: Int): FeedbackQuestionError =
    rest.putJSONWithError(feedbackSettingsUrl(projectKey) + "/question", JsObject("question" -> JsString(question)), statusCode)
      .convertTo[FeedbackQuestionError]

  /** The status the customer's feedback page (reached from the rating link of a resolved request) answers with. */
  def getFeedbackPageThenReturnStatusCode(portalId: Int, issueKey: String, rating: Int, token: String): Int =
    statusThenClose(rest.resource(s"servicedesk/customer/portal/$portalId/$issueKey/feedback")
      .queryParam("token", token).queryParam("rating", rating.toString)
      .get(classOf[ClientResponse]))

  /** The status the server answers a customer's rating (comment, rating, token) with. */
  def saveFeedbackThenReturnStatusCode(portalId: Int, issueKey: String, feedback: JsValue): Int =
    statusThenClose(rest.resource(s"rest/servicedesk/1/customer/portal/$portalId/$issueKey/feedback")
      .`type`("application/json").post(classOf[ClientResponse], feedback.compactPrint))

  private def statusThenClose(response: ClientResponse): Int =
    try response.getStatus finally response.close()
}
