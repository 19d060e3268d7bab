/*
 * Drives a project's incoming email handler REST resource in integration tests that mix in this
 * trait. Every URL is built from `emailUrl`, so all sub-resources share the prefix
 * rest/servicedesk/1/servicedesk/<key>/incomingemail. Methods send GET, PUT or DELETE through
 * `rest` and convert the reply into a response model with spray-json. The "WithFailure" variants
 * take the expected error status and read an `ErrorCollectionResponse` instead. Two predicates
 * check the `enabled` flags of a handler list locally and send no request.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models._
import spray.json._

trait EmailChannelClient extends RestSupport with TestConstants {

  val emailUrl = (projectKey: String) => s"rest/servicedesk/1/servicedesk/$projectKey/incomingemail"
  val dialogUrl = (projectKey: String) => s"${emailUrl(projectKey)}/addincomingemaildialog"
  val newHandlerUrl = (projectKey: String) => s"${emailUrl(projectKey)}/new"
  val turnOnODEmailUrl = (projectKey: String) => s"${emailUrl(projectKey)}/turnOnForOnDemand"
  val enableUrl = (projectKey: String) => s"${emailUrl(projectKey)}/enable"
  val turnOffUrl = (projectKey: String) => s"${emailUrl(projectKey)}/turnOff"
  /**
   * Puts the id after `/delete/`, so ("ABC", 5) becomes .../ABC/incomingemail/delete/5.
   */
  val deleteHandlerUrl = (projectKey: String, id: Long) => s"${emailUrl(projectKey)}/delete/$id"
  /**
   * Puts the id directly after the prefix, so ("ABC", 5) becomes .../ABC/incomingemail/5.
   */
  val updateODEmailUrl = (projectKey: String, id: Long) => s"${emailUrl(projectKey)}/$id"

  def allHandlersShouldBeDisabled(incomingEmails: List[HandlerDetailResponse]): Boolean = {
    // An empty list has no enabled handler, so it counts as all disabled and gives true.
    // `atLeastOneHandlerEnabled` gives false for the same list, so the two predicates are always
    // opposites.
    incomingEmails.count(email => email.enabled) == 0
  }

  def atLeastOneHandlerEnabled(incomingEmails: List[HandlerDetailResponse]): Boolean = {
    incomingEmails.count(email => email.enabled) > 0
  }

  def turnOnEmailForOnDemand(projectKey: String): EmailPageResponse = {
    // Sends a PUT with no body; the endpoint path alone selects the action.
    rest.putJSON(turnOnODEmailUrl(projectKey)).convertTo[EmailPageResponse]
  }

  def createNewEmail(projectKey: String, requestModel: AddEmailSettingRequest): HandlerDetailResponse = {
    rest.putJSON(newHandlerUrl(projectKey), AddEmailSettingRequest.me2json(requestModel)).convertTo[HandlerDetailResponse]
  }

  def createNewEmailWithFailure(projectKey: String, requestModel: AddEmailSettingRequest, errorCode: Int): ErrorCollectionResponse = {
    rest.putJSONWithError(newHandlerUrl(projectKey), AddEmailSettingRequest.me2json(requestModel), errorCode).convertTo[ErrorCollectionResponse]
  }

  def deleteEmailSetting(projectKey: String, id: Long): Unit = {
    // The reply is discarded, so a caller must fetch the list again to see the result.
    rest.deleteJSON(deleteHandlerUrl(projectKey, id))
  }

  /**
   * The return type is inferred as `EmailUpdateResponse` from the conversion.
   */
  def updateEmailSetting(projectKey: String, id: Long, requestModel: UpdateEmailSettingRequest) = {
    rest.putJSON(updateODEmailUrl(projectKey, id), UpdateEmailSettingRequest.me2json(requestModel)).convertTo[EmailUpdateResponse]
  }

  def turnOffEmailSetup(projectKey:String): EmailSettingListResponse = {
    rest.putJSON(turnOffUrl(projectKey)).convertTo[EmailSettingListResponse]
  }

  def turnOffEmailSetupWithFailture(projectKey:String, errorCode: Int): ErrorCollectionResponse ={
    // Sends a null body and expects `errorCode` as the status.
    rest.putJSONWithError(turnOffUrl(projectKey), null, errorCode).convertTo[ErrorCollectionResponse]
  }

  def enableEmailSetup(projectKey:String): EmailSettingListResponse = {
    rest.putJSON(enableUrl(projectKey)).convertTo[EmailSettingListResponse]
  }

  def getAddDialogInfo(projectKey:String): AddDialogResponse = {
    rest.getJSON(dialogUrl(projectKey)).convertTo[AddDialogResponse]
  }

  def getAllIncomingEmails(projectKey:String): EmailSettingListResponse = {
    rest.getJSON(emailUrl(projectKey)).convertTo[EmailSettingListResponse]
  }
}
