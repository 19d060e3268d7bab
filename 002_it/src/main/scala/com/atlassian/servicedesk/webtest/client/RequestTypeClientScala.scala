// Product test framework (own code): the request type calls for Scala callers, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait RequestTypeClientScala extends it.com.tormevex.servicedesk.client.RequestTypeClient
