/*
 * Drives the server's incoming-email test endpoints over HTTP. Each method builds a path from the
 * inherited backdoor resource plus email/incoming, puts ids in path segments or sends a compact
 * JSON body, and issues a GET or POST. Replies come back as a plain Long, String or Boolean, or as
 * spray-json values parsed from the response text. The POST methods for issues, comments, email
 * changes and channels catch Jersey's UniformInterfaceException, which is thrown for error
 * statuses, and return the parsed error body instead, so callers can check failures as JSON. setUp
 * returns the id that cleanUp later takes.
 */
package it.com.tormevex.servicedesk.backdoor

import javax.mail.Message
import javax.mail.Message.RecipientType
import javax.ws.rs.core.MediaType

import com.atlassian.jira.testkit.client.JIRAEnvironmentData
import com.atlassian.servicedesk.webtest.json.models.MailChannelResetPasswordResult
import com.sun.jersey.api.client.UniformInterfaceException

import it.com.tormevex.servicedesk.rest.email.Attachment

import spray.json._

class IncomingEmailBackdoorClient(env: JIRAEnvironmentData) extends BaseBackdoorClient[MailBackdoorClient](env)  {

  /**
   * This will create a new IncomingEmailHandler for the project
   *
   * @return incomingEmailId
   */
  def setUp(projectId: Long, requestTypeId: Long): Long = {
    // setUp(10, 20) requests .../email/incoming/setup/10/20 and reads the response body as a Long.
    baseIncomingEmailResource
      .path("setup")
      .path(projectId.toString)
      .path(requestTypeId.toString)
      .get(classOf[Long])
  }

  /**
   * This will turn signup option off the incomingEmailHandler so user will not be able to create issues
   */
  def turnSignUpOff(projectId: Long) : Long = {
    baseIncomingEmailResource
      .path("turnSignUpOff")
      .path(projectId.toString)
      .get(classOf[Long])
  }

  /**
   * This will clean up data created by setUp
   */
  def cleanUp(incomingEmailId: Long): String = {
    baseIncomingEmailResource
      .path("cleanup")
      .path(incomingEmailId.toString)
      .get(classOf[String])
  }

  /**
    * Get the serverId of a mail handler
    * @param settingId id of the incoming email handler
    * @return id that is pointing to the mail server object for the given setting
    */
  def getMailServerId(settingId: Long): Long = {
    baseIncomingEmailResource
      .path("mailServer")
      .path(settingId.toString)
      .get(classOf[Long])
  }

  /**
   * The raw response text is parsed as JSON, and spray-json's JsonParser throws if it is not valid
   * JSON; HTTP error statuses are not caught here and reach the caller as exceptions.
   */
  def getChannelDetail(settingId: Long): JsValue = {
    val jsonString: String = baseIncomingEmailResource
      .path("getchanneldetail")
      .path(settingId.toString)
      .get(classOf[String])
    JsonParser(jsonString)
  }

  /**
   * Works like getChannelDetail but sets the request content type to JSON and calls a separate
   * endpoint.
   */
  def getChannelDetailForNewPlatform(settingId: Long): JsValue = {
    val jsonString: String = baseIncomingEmailResource
      .path("getchanneldetailfornewplatform")
      .path(settingId.toString)
      .`type`(MediaType.APPLICATION_JSON_TYPE)
      .get(classOf[String])
    JsonParser(jsonString)
  }

  /**
   * Every field, port included, is sent as a JSON string except timeout, which goes as a number;
   * the server's Boolean reply is returned directly.
   */
  def testMailboxConnectivity(name: String, description: String, protocol: String, hostName: String, port: String, username: String, password: String, timeout: Long): Boolean = {
    val params: Map[String, JsValue] = Map(
      "name" -> JsString(name),
      "description" -> JsString(description),
      "protocol" -> JsString(protocol),
      "hostName" -> JsString(hostName),
      "port" -> JsString(port),
      "username" -> JsString(username),
      "password" -> JsString(password),
      "timeout" -> JsNumber(timeout)
    )
    val payload: JsObject = JsObject(params)
    baseIncomingEmailResource
      .path("testmailboxconnectivity")
      .`type`("application/json")
      .post(classOf[Boolean], payload.compactPrint)
  }

  /**
   * Creates an issue from an email; on a failed request the error response body is parsed and returned.
   */
  def createIssueViaEmail(projectId: Long, mailServerId: Long, subject: String, body: Option[String], bodyHtml: Option[String] = None,
    from: String, to: List[String] = List(), ccs: List[String] = List(), bcc: List[String] = List(), attachment: Option[Attachment] = None): JsValue = {
    val toAddresses: List[JsString] = to map { x => JsString(x) }
    val ccAddresses: List[JsString] = ccs map { x => JsString(x) }
    val bccAddresses: List[JsString] = bcc map { x => JsString(x) }
    // A mutable map lets the optional keys be added only when their values are present before it
    // is frozen with toMap.
    val params = collection.mutable.Map[String, JsValue]()

    params.put("projectId", JsNumber(projectId))
    params.put("mailServerId", JsNumber(mailServerId))
    params.put("subject", JsString(subject))
    params.put("from", JsString(from))
    // Empty address lists are still sent as empty JSON arrays, so the keys to, ccs and bcc are
    // always present in the payload.
    params.put("to", JsArray(toAddresses.toVector))
    params.put("ccs", JsArray(ccAddresses.toVector))
    params.put("bcc", JsArray(bccAddresses.toVector))

    // The body, bodyHtml and attachment keys are left out entirely when their Option is None; they
    // are never sent as null.
    body.foreach { text: String => params.put("body", JsString(text)) }
    bodyHtml.foreach { html: String => params.put("bodyHtml", JsString(html)) }
    if (attachment.isDefined) {
      params.put("attachment", attachment.get.serialize)
    }
    val payload: JsObject = JsObject(params.toMap)

    try {
      val jsonString: String = baseIncomingEmailResource
        .path("create")
        .path("issue")
        .`type`("application/json")
        .post(classOf[String], payload.compactPrint)
      JsonParser(jsonString)
    } catch {
      // Jersey throws this for error statuses. The error body is read as text and parsed, so an
      // error body that is not JSON makes JsonParser throw instead.
      case usiEx: UniformInterfaceException =>
        JsonParser(usiEx.getResponse.getEntity(classOf[String]).toString)
    }
  }

  /**
   * Comments on an issue via email; on a failed request the error response body is parsed and returned.
   */
  def commentOnIssueViaEmail(projectId: Long, from: String, ccs: List[String], subject: String, body: Option[String], bodyHtml: Option[String] = None,
    issueKey: String, mailServerId:Long, recipientType: Option[RecipientType] = Some(Message.RecipientType.TO), attachment: Option[Attachment] = None): JsValue = {
    val ccAddresses: List[JsString] = ccs map { x => JsString(x) }
    val params = collection.mutable.Map[String, JsValue]()
    params.put("projectId", JsNumber(projectId))
    params.put("from", JsString(from))
    params.put("ccs", JsArray(ccAddresses.toVector))
    // With the default argument, the value sent is the toString of Message.RecipientType.TO.
    params.put("recipientType", JsString(recipientType.get.toString))
    params.put("subject", JsString(subject))
    params.put("issueKey", JsString(issueKey))
    params.put("mailServerId", JsNumber(mailServerId))

    body.foreach { text: String => params.put("body", JsString(text)) }
    bodyHtml.foreach { html: String => params.put("bodyHtml", JsString(html)) }
    if (attachment.isDefined) {
      params.put("attachment", attachment.get.serialize)
    }

    val payload: JsObject = JsObject(params.toMap)

    try {
      val jsonString: String = baseIncomingEmailResource
        .path("comment")
        .path("issue")
        .`type`("application/json")
        .post(classOf[String], payload.compactPrint)
      JsonParser(jsonString)
    } catch {
      case usiEx: UniformInterfaceException =>
        JsonParser(usiEx.getResponse.getEntity(classOf[String]).toString)
    }
  }

  /**
   * Changes the email address of the incoming email setting.
   * @param settingId sent as the handler id
   */
  def changeEmail(newEmail : String, odSetting : Boolean = false, settingId : Long, projectId : Long) : JsValue = {
    // settingId is sent under the key handlerId, and odSetting is false unless the caller sets it.
    val params : Map[String, JsValue] = Map("newEmail" -> JsString(newEmail),
                                            "projectId" -> JsNumber(projectId),
                                            "handlerId" -> JsNumber(settingId),
                                            "odSetting" -> JsBoolean(odSetting)
                                           )

    val payload : JsObject = JsObject(params)
    try {
      val jsonString: String = baseIncomingEmailResource
        .path("changeemail")
        .`type`(MediaType.APPLICATION_JSON_TYPE)
        .post(classOf[String], payload.compactPrint)
      JsonParser(jsonString)
    } catch {
      case usiEx: UniformInterfaceException =>
        JsonParser(usiEx.getResponse.getEntity(classOf[String]).toString)
    }
  }

  def addEmailChannel(projectId : Long, requestTypeId : Int, user : String, protocol : String = "imap", host : String = "localhost", port : String = "1234", isOnDemand : Boolean = false) : JsValue = {
    // The address and password both come from user: user "support" gives email "support@localhost"
    // and userpass "support". By default the call targets imap on localhost at port "1234", and
    // the port is sent as a string.
    val params : Map[String, JsValue] = Map("projectId" -> JsNumber(projectId),
                                              "requestTypeId" -> JsNumber(requestTypeId),
                                              "email" -> JsString(user + "@localhost"),
                                              "userpass" -> JsString(user),
                                              "protocol" -> JsString(protocol),
                                              "host" -> JsString(host),
                                              "port" -> JsString(port),
                                              "isOnDemand" -> JsBoolean(isOnDemand)

    )
    val payload : JsObject = JsObject(params)
    try {
      val jsonString: String = baseIncomingEmailResource
        .path("addsetting")
        .`type`(MediaType.APPLICATION_JSON_TYPE)
        .post(classOf[String], payload.compactPrint)
      JsonParser(jsonString)
    } catch {
      case usiEx: UniformInterfaceException =>
        JsonParser(usiEx.getResponse.getEntity(classOf[String]).toString)
    }
  }

  /**
   * Both arguments become path segments, issue key first and then project id, for example
   * getreplyto/ABC-1/10.
   */
  def getReplyTo(issueKey: String, projectId: Long): String = {
    baseIncomingEmailResource
      .path("getreplyto")
      .path(issueKey)
      .path(projectId.toString)
      .get(classOf[String])
  }

  def breakMailChannel(projectKey: String): String = {
    baseIncomingEmailResource
      .path("breakmailchannel")
      .path(projectKey)
      .get(classOf[String])
  }

  def validateAndRecoverODMailboxPassword(): List[MailChannelResetPasswordResult] = {
    val jsonString: String = baseIncomingEmailResource
      .path("recoverodmailboxpassword")
      .get(classOf[String])
    // The response must be a JSON array. The import brings the companion's members into scope,
    // which convertTo needs to find its implicit reader for each element.
    val jsObject = JsonParser(jsonString)
    import MailChannelResetPasswordResult._
    jsObject.convertTo[List[MailChannelResetPasswordResult]]
  }

  /**
   * Defined as a method, so it is re-evaluated from the inherited base resource on every call;
   * each caller appends its own segments to the result.
   */
  private def baseIncomingEmailResource = {
    baseBackDoorResource.path("email")
                        .path("incoming")
  }

}
