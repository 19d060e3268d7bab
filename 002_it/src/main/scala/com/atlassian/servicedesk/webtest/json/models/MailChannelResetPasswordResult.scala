// Product test framework (own code): the result of recovering one mail channel's mailbox password.
package com.atlassian.servicedesk.webtest.json.models

import spray.json._

case class MailChannelResetPasswordResult(mailChannelId: Long, success: Boolean)

object MailChannelResetPasswordResult extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[MailChannelResetPasswordResult] = jsonFormat2(MailChannelResetPasswordResult.apply)
}
