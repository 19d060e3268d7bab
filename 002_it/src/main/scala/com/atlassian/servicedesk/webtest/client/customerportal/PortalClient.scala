// Product test framework (own code): the customer portal calls, under the framework name.
package com.atlassian.servicedesk.webtest.client.customerportal

trait PortalClient extends it.com.tormevex.servicedesk.client.customerportal.PortalClient
