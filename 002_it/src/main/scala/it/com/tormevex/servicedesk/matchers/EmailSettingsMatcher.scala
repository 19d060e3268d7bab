/*
 * Provides ScalaTest matchers that compare a handler detail response or a request type response
 * with an expected one on a fixed set of fields. Each beLike overload builds a MatchResult whose
 * two messages come from a per-type formatter. The formatter prints both objects and then one line
 * for each field that differs.
 */
package it.com.tormevex.servicedesk.matchers

import it.com.tormevex.servicedesk.json.models.EmailSettingRequestTypeResponse
import it.com.tormevex.servicedesk.json.models.HandlerDetailResponse
import org.scalatest.matchers._

trait EmailSettingsMatcher {
  /**
   * Passes only when id, emailAddress, requestTypeName and enabled are all equal; the second
   * message is used when the match is negated.
   */
  def beLike(rightee: HandlerDetailResponse): Matcher[HandlerDetailResponse] = new Matcher[HandlerDetailResponse] {
    def apply(leftee: HandlerDetailResponse): MatchResult =
      MatchResult(
        leftee.id == rightee.id &&
          leftee.emailAddress == rightee.emailAddress &&
          leftee.requestTypeName == rightee.requestTypeName &&
          leftee.enabled == rightee.enabled,
        "The " + AddHandlerResponseFailureMsg(leftee, rightee,"does not have the shape"),
        "The " + AddHandlerResponseFailureMsg(leftee, rightee,"unexpectedly had the shape"))
  }

  /**
   * Checks only id, name, icon and order, in the same way as the handler overload.
   */
  def beLike(rightee: EmailSettingRequestTypeResponse): Matcher[EmailSettingRequestTypeResponse] = new Matcher[EmailSettingRequestTypeResponse] {
    def apply(leftee: EmailSettingRequestTypeResponse): MatchResult =
      MatchResult(
        leftee.id == rightee.id &&
          leftee.name == rightee.name &&
          leftee.icon == rightee.icon &&
          leftee.order == rightee.order,
        "The " + IncomingEmailRequestTypeResponseFailureMsg(leftee, rightee,"does not have the shape"),
        "The " + IncomingEmailRequestTypeResponseFailureMsg(leftee, rightee,"unexpected had the shape"))
  }

  // Trailing whitespace of each line is stripped, so fields that match leave no empty lines
  private def AddHandlerResponseFailureMsg(leftee: HandlerDetailResponse, rightee: HandlerDetailResponse, msg: String): String = {
    // Equal fields yield empty strings, so a mismatch only on enabled leaves just the enabled line
    // after the two toString lines.
    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} $msg:
      ${rightee.toString}
      ${compareValue(leftee.id, rightee.id, "id")}
      ${compareString(leftee.emailAddress, rightee.emailAddress, "emailAddress")}
      ${compareString(leftee.requestTypeName, rightee.requestTypeName, "requestTypeName")}
      ${compareValue(leftee.enabled, rightee.enabled, "enabled")}
    """.replaceAll("(?m)\\s+$", "")
  }

  private def IncomingEmailRequestTypeResponseFailureMsg(leftee: EmailSettingRequestTypeResponse, rightee: EmailSettingRequestTypeResponse, msg: String): String = {
    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} $msg:
      ${rightee.toString}
      ${compareValue(leftee.id, rightee.id, "id")}
      ${compareString(leftee.name, rightee.name, "name")}
      ${compareValue(leftee.icon, rightee.icon, "icon")}
      ${compareValue(leftee.order, rightee.order, "order")}
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Scala != compares by equality, so boxed numbers compare by value; id 3 against 5 gives "id: 3
   * should be 5".
   */
  private def compareValue(leftValue: Any, rightValue: Any, valueName: String): String = {
    if (leftValue != rightValue)
      valueName + ": " + leftValue + " should be " + rightValue
    else ""
  }

  private def compareString(leftString: String, rightString: String, valueName: String): String = {
    if (leftString != rightString)
      valueName + ": " + stringComparison(leftString, rightString)
    else ""
  }

  /**
   * Only reached with unequal strings, so the both-empty case never arrives here.
   */
  private def stringComparison(leftee: String, rightee: String): String = {
    if (leftee.isEmpty && !rightee.isEmpty) {
      "Expected [" + rightee + "] but was empty"
    } else if (!leftee.isEmpty && rightee.isEmpty) {
      "Expected empty string but was [" + leftee + "]"
    } else {
      // Pairs characters up to the shorter length; "abc" against "ab" shows only (a,a) and (b,b),
      // hiding the extra character.
      leftee.zip(rightee).toString
    }
  }
}
