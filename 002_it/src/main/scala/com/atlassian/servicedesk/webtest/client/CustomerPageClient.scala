// Product test framework (own code): the customers page of a project, and searching its customers.
package com.atlassian.servicedesk.webtest.client

import java.net.URLEncoder

import it.com.tormevex.servicedesk.json.models.CustomerResultsResponse

trait CustomerPageClient extends it.com.tormevex.servicedesk.client.CustomerPageClient {

  def searchCustomers(projectKey: String, query: String): CustomerResultsResponse =
    rest.getJSON(s"${customersPageUrl(projectKey)}/search?query=${URLEncoder.encode(query, "UTF-8")}").convertTo[CustomerResultsResponse]

  def requestTotalCustomersForSearch(projectKey: String, query: String): Long = searchCustomers(projectKey, query).total
}
