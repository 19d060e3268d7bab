// Product test framework (own code): the image calls: a user avatar or a portal icon, read as text as the signed-in user.
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.fixtures.RestSupport

trait ImageClient extends RestSupport {

  def getAvatarAsString(avatarId: String): String =
    rest.getString(s"secure/useravatar?avatarId=$avatarId")

  def getPortalIconAsString(iconId: String): String =
    rest.getString(s"rest/servicedesk/1/servicedesk/customer/portal/icon/$iconId")
}
