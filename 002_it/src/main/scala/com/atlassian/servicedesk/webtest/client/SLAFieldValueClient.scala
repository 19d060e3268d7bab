// Product test framework (own code): the SLA field value calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait SLAFieldValueClient extends it.com.tormevex.servicedesk.client.SLAFieldValueClient
