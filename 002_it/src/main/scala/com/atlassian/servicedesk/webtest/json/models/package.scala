// Product test framework (own code): framework names of the portal models the project holds as spray-json case classes.
package com.atlassian.servicedesk.webtest.json

package object models {
  type ReqDetailsResponse = it.com.tormevex.servicedesk.json.models.ReqDetailsResponse
  val ReqDetailsResponse = it.com.tormevex.servicedesk.json.models.ReqDetailsResponse
  type ModelsResponse = it.com.tormevex.servicedesk.json.models.ModelsResponse
  val ModelsResponse = it.com.tormevex.servicedesk.json.models.ModelsResponse
}
