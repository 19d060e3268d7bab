// Product test framework (own code): the request type calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait RequestTypeClient extends it.com.tormevex.servicedesk.client.RequestTypeClient
