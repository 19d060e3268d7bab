// Product test framework (own code): reads a portal icon's or a user avatar's image, Base64-encoded.
package com.atlassian.servicedesk.webtest.client

import java.util.Base64

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport

trait ImageClient extends RestSupport with TestConstants {

  def getPortalIconAsString(iconId: String): String =
    Base64.getEncoder.encodeToString(rest.resource(s"${BaseRestUrl}servicedesk/1/customer/portal/icon/$iconId").get(classOf[Array[Byte]]))

  def getAvatarAsString(avatarId: String): String =
    Base64.getEncoder.encodeToString(rest.resource(s"secure/useravatar?avatarId=$avatarId").get(classOf[Array[Byte]]))
}
