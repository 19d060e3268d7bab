/*
 * Checks, through the client's wikiRendering and wikiRenderingWithError calls, that wiki markup
 * comes back as the expected HTML. Each step switches the caller with rest.as… before sending the
 * same markup, so the status checks run as an anonymous caller and as asRonald, and the output
 * checks as admin. The Option[Boolean] flag is tried unset, false and true.
 */
package it.com.tormevex.servicedesk.rest

import com.atlassian.servicedesk.webtest.client.TextRendererClient

import it.com.tormevex.servicedesk.ServiceDeskFunSuite
import it.com.tormevex.servicedesk.ServiceDeskTestMatcher
import it.com.tormevex.servicedesk.fixtures.BasicTestSetup
import it.com.tormevex.servicedesk.fixtures.RestSupport
import org.junit.runner.RunWith
import org.scalatest.junit.JUnitRunner

@RunWith(classOf[JUnitRunner])
class TextRenderingResourceTest extends ServiceDeskFunSuite with RestSupport with ServiceDeskTestMatcher with BasicTestSetup with TextRendererClient {

  test("Requesting html from wiki markup text") {
    // The instance path prefixes the emoticon image URL in every expected string, so the
    // assertions hold whatever context path the server uses.
    val contextPath = instanceBaseUrl.getPath
    rest.asAnonymous
    val markup: String = "This is some simple markup with a [link|http://example.com] and :)"
    // An anonymous call is expected to fail with status 403 and this exact error text.
    wikiRenderingWithError(markup, 403) should be("Client must be authenticated to access this resource.")

    rest.asRonald
    // As asRonald only the 401 status is asserted, and the response body is not checked.
    wikiRenderingWithError(markup, 401)

    rest.asAdmin
    // Empty markup must render to an empty string rather than an empty paragraph.
    wikiRendering("", None)  should be ("")
    wikiRendering(markup, None) should be (
      s"""<p>This is some simple markup with a <a href="http://example.com" class="external-link" rel="nofollow">link</a> and <img class="emoticon" src="$contextPath/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"/></p>""")
    wikiRendering(markup, Some(false)) should be (
      s"""<p>This is some simple markup with a <a href="http://example.com" class="external-link" rel="nofollow">link</a> and <img class="emoticon" src="$contextPath/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"/></p>""")
    // With the flag true, the link gains target="_blank" and the img tag has no self-closing
    // slash. None and Some(false) give identical output.
    wikiRendering(markup, Some(true)) should be (
      s"""<p>This is some simple markup with a <a href="http://example.com" class="external-link" rel="nofollow" target="_blank">link</a> and <img class="emoticon" src="$contextPath/images/icons/emoticons/smile.png" height="16" width="16" align="absmiddle" alt="" border="0"></p>""")

    // Markup without links or emoticons is only wrapped in a paragraph, even with the flag true.
    wikiRendering("This has no links", Some(true)) should be(s"<p>This has no links</p>")
  }

}
