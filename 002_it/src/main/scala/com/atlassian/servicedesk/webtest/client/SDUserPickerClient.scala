// Product test framework (own code): the user picker search calls, under the framework name.
package com.atlassian.servicedesk.webtest.client

trait SDUserPickerClient extends it.com.tormevex.servicedesk.client.SDUserPickerClient
