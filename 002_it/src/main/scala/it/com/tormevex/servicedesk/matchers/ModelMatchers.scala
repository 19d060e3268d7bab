/*
 * Supplies ScalaTest matchers that compare an actual response model (leftee) with an expected one
 * (rightee), field by field, and return a MatchResult that carries both a failure and a
 * negated-failure message. The beLike overloads are told apart by the expected value's type, so a
 * spec that mixes in the trait just writes `actual should beLike(expected)`. Several overloads
 * treat an expected id of -1, or an absent expected duration, as a wildcard. The private builders
 * at the bottom are shared by all matchers: type-specific ones list only the differing fields and
 * lean on stringComparison and listComparision, while generic ones print the class name, the
 * actual value and the expected value.
 */
package it.com.tormevex.servicedesk.matchers

import com.atlassian.servicedesk.webtest.json.models.{FieldResponse, IssueListResponse, LogInAttemptResponse}
import it.com.tormevex.servicedesk.json.models.{ConfluenceKBLinkResponse, RequestStatusMapping, RequestTypeResponse, ValueResponse}
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalDTO, GoalResponse}
import com.atlassian.servicedesk.webtest.json.models.sla.TimeMetricResponse
import com.atlassian.servicedesk.webtest.json.models.sla.agent.{TimeMetricDefinitionEntry, TimeMetricEntry}
import org.scalatest.matchers.{MatchResult, Matcher}

/**
 * Holds no state, so every matcher is a fresh anonymous Matcher that closes over its expected
 * value and can be reused across assertions.
 */
trait ModelMatchers {

  /**
    * A matcher to check if the [[IssueListResponse]] shape is as expected for the right value.
    *
    * @param rightee the right value to be checked against
    * @return a matcher of [[IssueListResponse]]
    */
  def beLike(rightee: IssueListResponse): Matcher[IssueListResponse] = new Matcher[IssueListResponse] {
    override def apply(leftee: IssueListResponse): MatchResult = {
      // Every field is compared with plain ==, so list fields must match in order and length. Each
      // message is prefixed with "The " and then starts with the class name, giving text such as
      // "The IssueListResponse ...".
      MatchResult(
        leftee.displayed == rightee.displayed &&
          leftee.columns == rightee.columns &&
          leftee.end == rightee.end &&
          leftee.issueHash == rightee.issueHash &&
          leftee.issues == rightee.issues &&
          leftee.start == rightee.start &&
          leftee.total == rightee.total,
        "The " + IssueListResponseFailureMsg(leftee, rightee),
        "The " + IssueListResponseNegatedFailureMsg(leftee, rightee)
      )
    }
  }

  /**
    * A matcher to check if the [[TimeMetricResponse]] shape is as expected for the right value.
    * When the names match and the expected custom field id is -1, the custom field id is not compared.
    *
    * @param rightee the right value to be checked against
    * @return a matcher of [[TimeMetricResponse]]
    */
  def beLike(rightee: TimeMetricResponse): Matcher[TimeMetricResponse] = new Matcher[TimeMetricResponse] {
    override def apply(leftee: TimeMetricResponse): MatchResult =
      // The name is only checked in the wildcard branch. When the custom field ids are equal, the
      // match passes even if the names differ: actual (name "A", id 5) is like expected (name "B",
      // id 5).
      MatchResult(
        (leftee.getName == rightee.getName && rightee.getCustomFieldId == -1) ||
          leftee.getCustomFieldId == rightee.getCustomFieldId,
        "The " + TimeMetricResponseFailureMsg(leftee, rightee),
        "The " + TimeMetricResponseNegatedFailureMsg(leftee, rightee)
      )
  }

  // an expected id or custom field id of -1 relaxes the match
  def beLike(rightee: TimeMetricEntry): Matcher[TimeMetricEntry] = new Matcher[TimeMetricEntry] {
    override def apply(leftee: TimeMetricEntry): MatchResult = {
      // The three alternatives are OR-ed, so any one of them is enough. Expected id -1 reduces the
      // check to the project key alone. Expected custom field id -1 reduces it to the id alone.
      // Otherwise the custom field id and name must both match, and the id and project key are
      // then ignored.
      MatchResult(
        (leftee.getProjectKey == rightee.getProjectKey && rightee.getId == -1) ||
          (leftee.getId == rightee.getId && rightee.getCustomFieldId == -1) ||
          (leftee.getCustomFieldId == rightee.getCustomFieldId && leftee.getName == rightee.getName),
        "The " + failureShapedMsg(leftee, rightee),
        "The " + negatedFailureShapedMsg(leftee, rightee)
      )
    }

  }


  def contain(rightee: TimeMetricDefinitionEntry): Matcher[List[TimeMetricDefinitionEntry]] = new Matcher[List[TimeMetricDefinitionEntry]] {
    override def apply(leftee: List[TimeMetricDefinitionEntry]): MatchResult = {
      // Passes if at least one entry agrees with the expected one on plugin key, factory key,
      // condition id and name. Any other fields are ignored, and an empty list never matches.
      MatchResult(
        leftee.exists(entry => rightee.getPluginKey == entry.getPluginKey
          && rightee.getFactoryKey == entry.getFactoryKey
          && rightee.getConditionId == entry.getConditionId
          && rightee.getName == entry.getName),
        "The " + failureContainMsg(leftee, rightee),
        "The " + negatedFailureContainMsg(leftee, rightee)
      )
    }
  }

  /**
   * The id is skipped when the expected id is -1 and the duration when no expected duration is set.
   * The JQL query and the default-goal flag are always compared.
   */
  def beLike(rightee: GoalResponse): Matcher[GoalResponse] = new Matcher[GoalResponse] {
    override def apply(leftee: GoalResponse): MatchResult = {
      // The duration is an Option, so an expected None accepts any actual duration, while an
      // expected Some must be equal including the wrapper. The failure message is built separately
      // and still lists the duration whenever the two values differ.
      MatchResult(
        //an expected id of -1 makes the id match optional
        (rightee.getId == -1 || leftee.getId == rightee.getId) && leftee.getJqlQuery == rightee.getJqlQuery &&
          //an undefined expected duration skips the duration check
          (!rightee.getDuration.isDefined || leftee.getDuration == rightee.getDuration) && leftee.isDefaultGoal == rightee.isDefaultGoal,
        "The " + GoalResponseFailureMsg(leftee, rightee),
        "The " + GoalResponseNegatedFailureMsg(leftee, rightee)
      )
    }
  }

  /**
   * The id is skipped when ignoreId is set or the expected id is -1. The JQL query, the duration
   * and the default-goal flag are always compared.
   */
  def beLike(rightee: GoalDTO, ignoreId: Boolean = false): Matcher[GoalDTO] = new Matcher[GoalDTO] {
    override def apply(leftee: GoalDTO): MatchResult = {
      // Computed once and passed to GoalDTOFailureMsg, so the message shows an id line exactly
      // when the id check failed, including when ignoreId suppressed it.
      val idMatches = ignoreId || rightee.getId == -1 || leftee.getId == rightee.getId
      MatchResult(
        idMatches &&
          leftee.getJqlQuery == rightee.getJqlQuery &&
          leftee.getDuration == rightee.getDuration &&
          leftee.isDefaultGoal == rightee.isDefaultGoal,
        "The " + GoalDTOFailureMsg(leftee, rightee, idMatches, "does not have the shape"),
        "The " + GoalDTOFailureMsg(leftee, rightee, idMatches, "unexpectedly has the shape")
      )
    }
  }

  def beLike(rightee: RequestTypeResponse): Matcher[RequestTypeResponse] = new Matcher[RequestTypeResponse] {
    override def apply(leftee: RequestTypeResponse): MatchResult =
      // Groups are compared by count and by the set of their names, so group order and any
      // non-name group fields are ignored. Duplicates can cancel out: names [a, a, b] and [a, b,
      // b] have equal length and equal sets, so they match.
      MatchResult(
        leftee.cvId == rightee.cvId &&
          leftee.key == rightee.key &&
          leftee.icon == rightee.icon &&
          leftee.issueType == rightee.issueType &&
          leftee.name == rightee.name &&
          leftee.description == rightee.description &&
          leftee.groups.length == rightee.groups.length &&
          leftee.groups.map(groupResponse => groupResponse.name).toSet == rightee.groups.map(_.name).toSet &&
          leftee.order == rightee.order,
        "The " + failureShapedMsg(leftee, rightee),
        "The " + negatedFailureShapedMsg(leftee, rightee)
      )
  }

  def beLikeIgnoreIcon(rightee: RequestTypeResponse): Matcher[RequestTypeResponse] = new Matcher[RequestTypeResponse] {
    override def apply(leftee: RequestTypeResponse): MatchResult =
      // Same checks as beLike for RequestTypeResponse without the icon comparison, for cases where
      // the icon value is not predictable. Change the two together when fields are added.
      MatchResult(
        leftee.cvId == rightee.cvId &&
          leftee.key == rightee.key &&
          leftee.issueType == rightee.issueType &&
          leftee.name == rightee.name &&
          leftee.description == rightee.description &&
          leftee.groups.length == rightee.groups.length &&
          leftee.groups.map(groupResponse => groupResponse.name).toSet == rightee.groups.map(_.name).toSet &&
          leftee.order == rightee.order,
        "The " + failureShapedMsg(leftee, rightee),
        "The " + negatedFailureShapedMsg(leftee, rightee)
      )
  }

  /**
    * A matcher to check if the [[FieldResponse]] values are as expected.
    *
    * @param rightee the right value to be checked against
    * @return a matcher of [[FieldResponse]]
    */
  def beLike(rightee: FieldResponse): Matcher[FieldResponse] = new Matcher[FieldResponse] {

    override def apply(leftee: FieldResponse): MatchResult =
      // All twelve fields must be equal. The verb phrase passed to FieldResponseFailureMsg is the
      // only difference between the failure and negated messages.
      MatchResult(
        leftee.id == rightee.id &&
          leftee.defaultValue == rightee.defaultValue &&
          leftee.description == rightee.description &&
          leftee.descriptionHtml == rightee.descriptionHtml &&
          leftee.displayed == rightee.displayed &&
          leftee.fieldId == rightee.fieldId &&
          leftee.fieldType == rightee.fieldType &&
          leftee.jiraName == rightee.jiraName &&
          leftee.jiraRequired == rightee.jiraRequired &&
          leftee.label == rightee.label &&
          leftee.order == rightee.order &&
          leftee.sdRequired == rightee.sdRequired,
        "The " + FieldResponseFailureMsg(leftee, rightee, "does not have the shape"),
        "The " + FieldResponseFailureMsg(leftee, rightee, "unexpectedly had the shape")
      )
  }

  /**
    * A matcher to check if the [[ValueResponse]] values are as expected.
    *
    * @param rightee the right value to be checked against
    * @return a matcher of [[ValueResponse]]
    */
  def beLike(rightee: ValueResponse): Matcher[ValueResponse] = new Matcher[ValueResponse] {

    override def apply(leftee: ValueResponse): MatchResult =
      // Checks field name, order and value. The message lists only those of the three that differ.
      MatchResult(
        leftee.fieldName == rightee.fieldName &&
          leftee.order == rightee.order &&
          leftee.value == rightee.value,
        "The " + ValueResponseFailureMsg(leftee, rightee, "does not have the shape"),
        "The " + ValueResponseFailureMsg(leftee, rightee, "unexpectedly had the shape")
      )
  }

  def beLike(rightee: ConfluenceKBLinkResponse): Matcher[ConfluenceKBLinkResponse] = new Matcher[ConfluenceKBLinkResponse] {
    override def apply(leftee: ConfluenceKBLinkResponse): MatchResult =
      // The six link and space fields must all be equal. On failure the generic messages print the
      // whole actual and expected objects rather than a per-field diff.
      MatchResult(
        leftee.appLinkId == rightee.appLinkId &&
          leftee.appLinkName == rightee.appLinkName &&
          leftee.appLinkUrl == rightee.appLinkUrl &&
          leftee.spaceKey == rightee.spaceKey &&
          leftee.spaceName == rightee.spaceName &&
          leftee.spaceUrl == rightee.spaceUrl,
        "The " + failureShapedMsg(leftee, rightee),
        "The " + negatedFailureShapedMsg(leftee, rightee)
      )
  }

  def beLike(rightee: LogInAttemptResponse): Matcher[LogInAttemptResponse] = new Matcher[LogInAttemptResponse] {
    override def apply(leftee: LogInAttemptResponse): MatchResult = {
      // All six outcome flags must agree, so an expected response also pins down which failure
      // flags are false.
      MatchResult(
        leftee.captchaFailure == rightee.captchaFailure &&
          leftee.communicationError == rightee.communicationError &&
          leftee.elevatedSecurityCheckShown == rightee.elevatedSecurityCheckShown &&
          leftee.loginError == rightee.loginError &&
          leftee.loginFailedByPermissions == rightee.loginFailedByPermissions &&
          leftee.loginSucceeded == rightee.loginSucceeded,
        "The " + failureShapedMsg(leftee, rightee),
        "The " + negatedFailureShapedMsg(leftee, rightee)
      )
    }
  }

  def beLike(rightee: RequestStatusMapping): Matcher[RequestStatusMapping] = new Matcher[RequestStatusMapping] {
    override def apply(leftee: RequestStatusMapping): MatchResult = {
      // Compares the id together with the original and custom values, and reports the whole
      // objects on failure.
      MatchResult(
        leftee.id == rightee.id &&
          leftee.original == rightee.original &&
          leftee.custom == rightee.custom,
        "The " + failureShapedMsg(leftee, rightee),
        "The " + negatedFailureShapedMsg(leftee, rightee)
      )
    }
  }

  // region Messages
  private def IssueListResponseFailureMsg(leftee: IssueListResponse, rightee: IssueListResponse): String = {
    // Each field contributes either a labelled diff or an empty string. Scalar fields show an
    // (actual, expected) tuple, e.g. "end: (10,20)".
    val displayedMsg = if (leftee.displayed != rightee.displayed) "displayed: " + ((leftee.displayed, rightee.displayed)) else ""

    val columnsMsg = if (leftee.columns != rightee.columns) {
      "columns: " + listComparision(leftee.columns, rightee.columns)
    } else ""

    val endMsg = if (leftee.end != rightee.end) "end: " + ((leftee.end, rightee.end)) else ""

    val issueHashMsg = if (leftee.issueHash != rightee.issueHash) {
      "issueHash: " + stringComparison(leftee.issueHash, rightee.issueHash)
    } else ""

    val issuesMsg = if (leftee.issues != rightee.issues) "issues: " + listComparision(leftee.issues, rightee.issues) else ""

    val startMsg = if (leftee.start != rightee.start) "start: " + ((leftee.start, rightee.start)) else ""

    val totalMsg = if (leftee.total != rightee.total) "total: " + ((leftee.total, rightee.total)) else ""

    // The template puts each diff on its own indented line. The multiline regex then strips
    // whitespace runs that end at a line end, so empty diff lines vanish: "x\n      \n      y"
    // becomes "x\n      y", which leaves no blank lines.
    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} does not have the shape:
      ${rightee.toString}
      $displayedMsg
      $columnsMsg
      $endMsg
      $issueHashMsg
      $issuesMsg
      $startMsg
      $totalMsg
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Mirrors IssueListResponseFailureMsg with the negated wording; only the issueHash diff is
   * rendered differently.
   */
  private def IssueListResponseNegatedFailureMsg(leftee: IssueListResponse, rightee: IssueListResponse): String = {
    val displayedMsg = if (leftee.displayed != rightee.displayed) "displayed: " + ((leftee.displayed, rightee.displayed)) else ""

    val columnsMsg = if (leftee.columns != rightee.columns) {
      "columns: " + listComparision(leftee.columns, rightee.columns)
    } else ""

    val endMsg = if (leftee.end != rightee.end) "end: " + ((leftee.end, rightee.end)) else ""

    // Zipping the two strings pairs characters only up to the shorter length, and it skips the
    // empty-string wording that stringComparison adds.
    val issueHashMsg = if (leftee.issueHash != rightee.issueHash) {
      "issueHash: " + leftee.issueHash.zip(rightee.issueHash)
    } else ""

    val issuesMsg = if (leftee.issues != rightee.issues) "issues: " + listComparision(leftee.issues, rightee.issues) else ""

    val startMsg = if (leftee.start != rightee.start) "start: " + ((leftee.start, rightee.start)) else ""

    val totalMsg = if (leftee.total != rightee.total) "total: " + ((leftee.total, rightee.total)) else ""

    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} unexpectedly has the shape:
      ${rightee.toString}
      $displayedMsg
      $columnsMsg
      $endMsg
      $issueHashMsg
      $issuesMsg
      $startMsg
      $totalMsg
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * The name diff is shown character by character through stringComparison.
   */
  private def TimeMetricResponseFailureMsg(leftee: TimeMetricResponse, rightee: TimeMetricResponse): String = {
    val nameMsg = if (leftee.getName != rightee.getName) "name: " + stringComparison(leftee.getName, rightee.getName) else ""

    // Repeats the matcher's wildcard: with an expected custom field id of -1 no id line is
    // produced, even if the ids differ.
    val customFieldIdMsg = if (rightee.getCustomFieldId != -1 && leftee.getCustomFieldId != rightee.getCustomFieldId) {
      "customFieldId: " + ((leftee.getCustomFieldId, rightee.getCustomFieldId))
    } else ""

    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} does not have the shape:
      ${rightee.toString}
      $nameMsg
      $customFieldIdMsg
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Negated counterpart of TimeMetricResponseFailureMsg.
   */
  private def TimeMetricResponseNegatedFailureMsg(leftee: TimeMetricResponse, rightee: TimeMetricResponse): String = {
    // Raw zip of the two names, so characters beyond the shorter name are not shown.
    val nameMsg = if (leftee.getName != rightee.getName) "name: " + leftee.getName.zip(rightee.getName) else ""

    val customFieldIdMsg = if (rightee.getCustomFieldId != -1 && leftee.getCustomFieldId != rightee.getCustomFieldId) {
      "customFieldId: " + ((leftee.getCustomFieldId, rightee.getCustomFieldId))
    } else ""

    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} unexpectedly has the shape:
      ${rightee.toString}
      $nameMsg
      $customFieldIdMsg
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Only the id respects the -1 wildcard here. Duration and default-goal lines appear whenever the
   * values differ.
   */
  private def GoalResponseFailureMsg(leftee: GoalResponse, rightee: GoalResponse): String = {
    val idMsg = if (rightee.getId != -1 && leftee.getId != rightee.getId) "id: " + ((leftee.getId, rightee.getId)) else ""

    val jqlQueryMsg = if (leftee.getJqlQuery != rightee.getJqlQuery) {
      "jqlQuery: " + stringComparison(leftee.getJqlQuery, rightee.getJqlQuery)
    } else ""

    val durationMsg = if (leftee.getDuration != rightee.getDuration) {
      "duration: " + ((leftee.getDuration, rightee.getDuration))
    } else ""

    val defaultGoalMsg = if (leftee.isDefaultGoal != rightee.isDefaultGoal) {
      "defaultGoal: " + ((leftee.isDefaultGoal, rightee.isDefaultGoal))
    } else ""

    // The same trailing-whitespace strip as the other builders drops the empty lines, so the extra
    // indent before the default-goal line only shifts that line's text.
    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} does not have the shape:
      ${rightee.toString}
      $idMsg
      $jqlQueryMsg
      $durationMsg
       $defaultGoalMsg
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Identical field logic to GoalResponseFailureMsg, with only the heading wording changed.
   */
  private def GoalResponseNegatedFailureMsg(leftee: GoalResponse, rightee: GoalResponse): String = {
    val idMsg = if (rightee.getId != -1 && leftee.getId != rightee.getId) "id: " + ((leftee.getId, rightee.getId)) else ""

    val jqlQueryMsg = if (leftee.getJqlQuery != rightee.getJqlQuery) {
      "jqlQuery: " + stringComparison(leftee.getJqlQuery, rightee.getJqlQuery)
    } else ""

    val durationMsg = if (leftee.getDuration != rightee.getDuration) {
      "duration: " + ((leftee.getDuration, rightee.getDuration))
    } else ""

    val defaultGoalMsg = if (leftee.isDefaultGoal != rightee.isDefaultGoal) {
      "defaultGoal: " + ((leftee.isDefaultGoal, rightee.isDefaultGoal))
    } else ""

    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} unexpectedly has the shape:
      ${rightee.toString}
      $idMsg
      $jqlQueryMsg
      $durationMsg
       $defaultGoalMsg
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Builds every diff line inline. The id line depends on the caller's idMatches rather than on a
   * fresh comparison, so it agrees with the matcher's verdict.
   */
  private def GoalDTOFailureMsg(leftee: GoalDTO, rightee: GoalDTO, idMatches: Boolean, msg: String): String =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} ${msg}:
      ${rightee}
      ${if (idMatches) "" else s"id: ${(leftee.getId, rightee.getId)}"}
      ${if (leftee.getJqlQuery == rightee.getJqlQuery) "" else "jqlQuery: " + stringComparison(leftee.getJqlQuery, rightee.getJqlQuery)}
      ${if (leftee.getDuration == rightee.getDuration) "" else s"duration: ${(leftee.getDuration, rightee.getDuration)}"}
      ${if (leftee.isDefaultGoal == rightee.isDefaultGoal) "" else s"defaultGoal: ${(leftee.isDefaultGoal, rightee.isDefaultGoal)}"}
    """.replaceAll("(?m)\\s+$", "")

  /**
   * msg supplies the heading verb, so one builder serves both the failure and the negated message.
   * Scalar fields go through compareValue and text fields through compareString.
   */
  private def FieldResponseFailureMsg(leftee: FieldResponse, rightee: FieldResponse, msg: String): String = {
    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} $msg:
      ${rightee.toString}
      ${compareValue(leftee.id, rightee.id, "id")}
      ${compareString(leftee.defaultValue, rightee.defaultValue, "defaultValue")}
      ${compareString(leftee.description.getOrElse(""), rightee.description.getOrElse(""), "description")}
      ${compareString(leftee.descriptionHtml, rightee.descriptionHtml, "descriptionHtml")}
      ${compareValue(leftee.displayed, rightee.displayed, "displayed")}
      ${compareString(leftee.fieldId, rightee.fieldId, "fieldId")}
      ${compareString(leftee.fieldType, rightee.fieldType, "fieldType")}
      ${compareString(leftee.jiraName, rightee.jiraName, "jiraName")}
      ${compareValue(leftee.jiraRequired, rightee.jiraRequired, "jiraRequired")}
      ${compareString(leftee.label, rightee.label, "label")}
      ${compareValue(leftee.order, rightee.order, "order")}
      ${compareValue(leftee.sdRequired, rightee.sdRequired, "sdRequired")}
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Same single-builder pattern as FieldResponseFailureMsg, with three fields.
   */
  private def ValueResponseFailureMsg(leftee: ValueResponse, rightee: ValueResponse, msg: String): String = {
    s"""${leftee.getClass.getSimpleName}
      ${leftee.toString} $msg:
      ${rightee.toString}
      ${compareString(leftee.fieldName, rightee.fieldName, "fieldName")}
      ${compareValue(leftee.order, rightee.order, "order")}
      ${compareString(leftee.value, rightee.value, "value")}
    """.replaceAll("(?m)\\s+$", "")
  }

  /**
   * Uses != (equals) and renders a mismatch as, e.g., "order: 2 should be 3". Equal values give an
   * empty string, which the callers' regex then removes.
   */
  private def compareValue[A](leftValue: A, rightValue: A, valueName: String): String = {
    if (leftValue != rightValue) valueName + ": " + leftValue + " should be " + rightValue else ""
  }

  /**
   * Returns "" for equal strings, otherwise the label followed by a character-pair diff.
   */
  private def compareString(leftString: String, rightString: String, valueName: String): String = {
    if (leftString != rightString) valueName + ": " + stringComparison(leftString, rightString) else ""
  }

  /**
   * Turns both strings into character lists, so a diff shows pairs such as (a,a).
   */
  private def stringComparison(leftee: String, rightee: String): String = listComparision(leftee.toList, rightee.toList)

  /**
   * Covers the one-sided empty cases explicitly, because zip would otherwise yield an empty diff.
   * The wording says "empty string" even when it is called with non-string lists.
   */
  private def listComparision[A](leftee: List[A], rightee: List[A]): String = {
    if (leftee.isEmpty && rightee.nonEmpty) {
      "Expected [" + rightee + "] but was empty"
    } else if (leftee.nonEmpty && rightee.isEmpty) {
      "Expected empty string but was [" + leftee + "]"
    } else {
      // Pairs elements by position and stops at the shorter list: "abc" vs "abd" gives "(a,a),
      // (b,b), (c,d)", "ab" vs "abc" gives "(a,a), (b,b)", and two empty lists give "".
      leftee.zip(rightee).mkString(", ")
    }
  }

  /**
   * Used by contain: the class name and the actual list on the first line, then the expected entry
   * after a newline.
   */
  private def failureContainMsg(leftee: Any, rightee: Any): String =
    leftee.getClass.getSimpleName + " " + leftee.toString + "\ndoes not contain: " + rightee.toString

  /**
   * Negated counterpart used by contain; it shares its wording with negatedFailureShapedMsg.
   */
  private def negatedFailureContainMsg(leftee: Any, rightee: Any): String =
    leftee.getClass.getSimpleName + " " + leftee.toString + "\nunexpectedly has the shape: " + rightee.toString

  /**
   * Generic failure text for matchers without a field-level diff. It relies on the models'
   * toString to show their contents.
   */
  private def failureShapedMsg(leftee: Any, rightee: Any): String =
    leftee.getClass.getSimpleName + " " + leftee.toString + "\ndoes not have the shape: " + rightee.toString

  /**
   * Generic negated text, paired with failureShapedMsg in the same matchers.
   */
  private def negatedFailureShapedMsg(leftee: Any, rightee: Any): String =
    leftee.getClass.getSimpleName + " " + leftee.toString + "\nunexpectedly has the shape: " + rightee.toString

  // endregion Messages
}
