// Product test framework (own code): the getting-started calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait GettingStartedClient extends it.com.tormevex.servicedesk.client.GettingStartedClient
