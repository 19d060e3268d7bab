// Product test framework (own code): the service desk administration calls (enable and disable a service desk, edit a project key).
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.client.AdminClient

trait ServiceDeskAdminClient extends AdminClient
