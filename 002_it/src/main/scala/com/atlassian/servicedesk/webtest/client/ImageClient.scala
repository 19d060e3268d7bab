// Product test framework (own code): reads a portal icon's or a user avatar's image, Base64-encoded.
package com.atlassian.servicedesk.webtest.client

import java.util.Base64

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport

trait ImageClient extends RestSupport with TestConstants {

  def getPortalIconAsString(iconId: String): String = imageAsString(s"${BaseRestUrl}servicedesk/1/customer/portal/icon/$iconId")

  def getAvatarAsString(avatarId: String): String = imageAsString(s"servicedesk/customershim/secure/useravatar?avatarId=$avatarId")

  private def imageAsString(urlPath: String): String =
    Base64.getEncoder.encodeToString(rest.resource(urlPath).get(classOf[Array[Byte]]))
}
