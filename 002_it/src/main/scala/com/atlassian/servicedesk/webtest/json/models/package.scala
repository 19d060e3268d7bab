// Product test framework (own code): framework name of the request details model the project holds as a spray-json case class.
package com.atlassian.servicedesk.webtest.json

package object models {
  type ReqDetailsResponse = it.com.tormevex.servicedesk.json.models.ReqDetailsResponse
  val ReqDetailsResponse = it.com.tormevex.servicedesk.json.models.ReqDetailsResponse
  type ErrorCollectionResponseScala = it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse
  val ErrorCollectionResponseScala = it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse
  type ErrorCollectionErrorScala = it.com.tormevex.servicedesk.json.models.ErrorCollectionError
  val ErrorCollectionErrorScala = it.com.tormevex.servicedesk.json.models.ErrorCollectionError
}
