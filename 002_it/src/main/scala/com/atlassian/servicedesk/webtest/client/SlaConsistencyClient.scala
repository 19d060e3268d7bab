// Product test framework (own code): the SLA consistency task calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait SlaConsistencyClient extends it.com.tormevex.servicedesk.client.SlaConsistencyClient
