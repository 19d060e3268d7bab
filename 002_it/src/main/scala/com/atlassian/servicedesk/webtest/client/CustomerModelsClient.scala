// Product test framework (own code): the customer portal model calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait CustomerModelsClient extends it.com.tormevex.servicedesk.client.CustomerModelsClient
