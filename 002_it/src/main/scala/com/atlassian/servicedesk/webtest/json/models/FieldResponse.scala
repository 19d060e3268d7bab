// Product test framework (own code): a field of a request type's form; the description may be absent.
package com.atlassian.servicedesk.webtest.json.models

import spray.json._

case class FieldResponse(id: Int = 0,
                         defaultValue: String = "",
                         displayed: Boolean = false,
                         fieldId: String,
                         fieldType: String = "",
                         jiraName: String = "",
                         jiraRequired: Boolean = false,
                         label: String,
                         description: Option[String] = None,
                         descriptionHtml: String = "",
                         sdRequired: Boolean = false,
                         order: Int = 0)

object FieldResponse extends DefaultJsonProtocol {
  implicit val json: RootJsonFormat[FieldResponse] = jsonFormat12(FieldResponse.apply)
}
