// Product test framework (own code): the customer portal user search calls, under the framework name.
package com.atlassian.servicedesk.webtest.client.customerportal.usersearch

trait UserSearchClient extends it.com.tormevex.servicedesk.client.customerportal.usersearch.UserSearchClient
