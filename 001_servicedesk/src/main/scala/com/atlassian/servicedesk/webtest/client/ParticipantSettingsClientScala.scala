// Product test framework (own code): the Scala participant settings client a test mixes in; its callers use no member of it.
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.fixtures.RestSupport

trait ParticipantSettingsClientScala extends RestSupport
