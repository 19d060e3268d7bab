// Product test framework (own code): framework name of the email channel request the project holds as a spray-json case class.
package com.atlassian.servicedesk.webtest.json.models

package object emailsettings {
  type AddEmailSettingRequest = it.com.tormevex.servicedesk.json.models.AddEmailSettingRequest
  val AddEmailSettingRequest = it.com.tormevex.servicedesk.json.models.AddEmailSettingRequest
}
