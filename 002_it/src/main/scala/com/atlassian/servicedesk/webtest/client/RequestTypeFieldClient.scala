// Product test framework (own code): the calls on a request type's fields (list, show, hide, move, update), under the framework name.
package com.atlassian.servicedesk.webtest.client

trait RequestTypeFieldClient extends it.com.tormevex.servicedesk.client.RequestTypeFieldClient
