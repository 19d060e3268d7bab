/*
 * Posts a customer-portal comment on an issue and returns the server's raw JSON reply.
 */
package it.com.tormevex.servicedesk.client

import it.com.tormevex.servicedesk.data.constants.TestConstants
import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.AttachFilesRequest
import spray.json.JsValue

trait SDCommentResourceClient extends RestSupport with TestConstants {

  val ServiceDeskCommentUrl = s"rest/servicedesk/1/servicedesk/customer/comment"

  def makeCustomerPortalComment(issueId: Long, comment: String): JsValue = {
    // The comment reuses the attach-files payload with both `None` slots left empty, so only the
    // issue id and the comment text are filled.
    val requestData = AttachFilesRequest(issueId, None, Some(comment), None)
    rest.postJSON(ServiceDeskCommentUrl, AttachFilesRequest.me2json(requestData))
  }
}
