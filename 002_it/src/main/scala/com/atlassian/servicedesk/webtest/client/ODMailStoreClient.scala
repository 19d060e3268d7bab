// Product test framework (own code): the mock mail store calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait ODMailStoreClient extends it.com.tormevex.servicedesk.client.ODMailStoreClient
