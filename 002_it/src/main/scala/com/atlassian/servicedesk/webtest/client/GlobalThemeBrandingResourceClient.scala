// Product test framework (own code): client of the global theme branding resource (logo and header colors).
package com.atlassian.servicedesk.webtest.client

import it.com.tormevex.servicedesk.fixtures.RestSupport
import it.com.tormevex.servicedesk.json.models.ErrorCollectionResponse
import spray.json._

/**
 * Both fields are Option, so an answer missing either key still converts, with None in its place.
 */
case class GlobalThemeResponse(logoUrl: Option[String], theme: Option[JsValue])

object GlobalThemeResponse extends DefaultJsonProtocol {
  /**
   * jsonFormat2 maps the two constructor parameters to JSON keys of the same names.
   */
  implicit val json: RootJsonFormat[GlobalThemeResponse] = jsonFormat2(GlobalThemeResponse.apply)
}

trait GlobalThemeBrandingResourceClient extends RestSupport {

  /**
   * This is a relative path; the logo calls append "/logo" and the color calls append "/colors".
   */
  val globalThemeUrl = "rest/servicedesk/1/servicedesk-data/global-theme-branding"

  /**
   * This builds the body shared by the logo success call and the logo error call. Both keys are
   * always sent, whatever the value of useDefaultLogo.
   */
  private def logoJson(useDefaultLogo: Boolean, temporaryLogoUrl: String): JsValue =
    JsObject("useDefaultLogo" -> JsBoolean(useDefaultLogo), "temporaryLogoUrl" -> JsString(temporaryLogoUrl))

  /**
   * It takes JsValue rather than String so that a caller can put JsNull or another non-string
   * value under a key. The five key names are fixed here for every color call.
   */
  private def colorsJson(headerBGColor: JsValue, headerLinkColor: JsValue, headerLinkHoverColor: JsValue,
                         headerLinkHoverBGColor: JsValue, headerBadgeBGColor: JsValue): JsValue =
    JsObject("headerBGColor" -> headerBGColor, "headerLinkColor" -> headerLinkColor, "headerLinkHoverColor" -> headerLinkHoverColor,
      "headerLinkHoverBGColor" -> headerLinkHoverBGColor, "headerBadgeBGColor" -> headerBadgeBGColor)

  /**
   * On the success path, the answer is converted to GlobalThemeResponse, where a missing logo URL
   * or theme becomes None.
   */
  def updateLogoGlobalTheme(useDefaultLogo: Boolean, temporaryLogoUrl: String): GlobalThemeResponse =
    rest.postJSON(globalThemeUrl + "/logo", logoJson(useDefaultLogo, temporaryLogoUrl)).convertTo[GlobalThemeResponse]

  /**
   * statusCode is the status the caller expects the server to refuse with. The error body is read
   * as an ErrorCollectionResponse.
   */
  def updateLogoGlobalThemeWithError(useDefaultLogo: Boolean, temporaryLogoUrl: String, statusCode: Int): ErrorCollectionResponse =
    rest.postJSONWithError(globalThemeUrl + "/logo", logoJson(useDefaultLogo, temporaryLogoUrl), statusCode).convertTo[ErrorCollectionResponse]

  /**
   * Each color is wrapped as a JsString. The raw JSON answer is returned unconverted, unlike the
   * other calls here.
   */
  def updateHelpCenterBrandingColors(headerBGColor: String, headerLinkColor: String, headerLinkHoverColor: String,
                                     headerLinkHoverBGColor: String, headerBadgeBGColor: String): JsValue =
    rest.postJSON(globalThemeUrl + "/colors", colorsJson(JsString(headerBGColor), JsString(headerLinkColor),
      JsString(headerLinkHoverColor), JsString(headerLinkHoverBGColor), JsString(headerBadgeBGColor)))

  /**
   * Delegates to the variant below with the badge color wrapped as JsString, so both error calls
   * share one request path.
   */
  def updateHelpCenterBrandingColorsWithError(headerBGColor: String, headerLinkColor: String, headerLinkHoverColor: String,
                                              headerLinkHoverBGColor: String, headerBadgeBGColor: String, statusCode: Int): ErrorCollectionResponse =
    updateHelpCenterBrandingColorsNullValueWithError(headerBGColor, headerLinkColor, headerLinkHoverColor, headerLinkHoverBGColor,
      JsString(headerBadgeBGColor), statusCode)

  /**
   * Only the badge color is a JsValue here. Passing JsNull sends "headerBadgeBGColor": null while
   * the other four stay strings.
   */
  def updateHelpCenterBrandingColorsNullValueWithError(headerBGColor: String, headerLinkColor: String, headerLinkHoverColor: String,
                                                       headerLinkHoverBGColor: String, headerBadgeBGColor: JsValue, statusCode: Int): ErrorCollectionResponse =
    rest.postJSONWithError(globalThemeUrl + "/colors", colorsJson(JsString(headerBGColor), JsString(headerLinkColor),
      JsString(headerLinkHoverColor), JsString(headerLinkHoverBGColor), headerBadgeBGColor), statusCode).convertTo[ErrorCollectionResponse]
}
