/*
 * Provides ScalaTest matchers that compare an actual REST response model, always the left side,
 * against an expected instance on the right, field by field. Each public matcher wraps a boolean
 * comparison in a Matcher whose MatchResult carries a failure message and a negated one. Some
 * message builders print only the fields that differ, and they share helpers that render each
 * difference as zipped (actual, expected) pairs. Other matchers fall back to printing both objects
 * whole. Several matchers treat an expected id of -1 as a wildcard.
 */
package it.com.tormevex.servicedesk.matchers;

import com.atlassian.servicedesk.webtest.json.models.sla.agent.{TimeMetricDefinitionEntry, TimeMetricEntry}
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalDTO, TimeMetricResponse}
import com.atlassian.servicedesk.webtest.json.models.FieldResponse
import com.atlassian.servicedesk.webtest.json.models.{IssueListResponse, RequestTypeResponse, ValueResponse}
import com.atlassian.servicedesk.webtest.json.models.LogInAttemptResponse
import com.atlassian.servicedesk.webtest.json.models.confluence.ConfluenceKBLinkResponse
import org.scalatest.matchers.{MatchResult, Matcher}

/**
 * Holds no state, so test classes can mix it in and call the overloaded beLike by the static type
 * of the expected value.
 */
trait ModelMatchers {

  /**
   * Compares all seven fields with ==, so the lists of columns and issues must match in order and
   * length. Both messages are ordinary String arguments, so they are built on every match,
   * including passing ones.
   */
  def beLike(rightee: IssueListResponse) = {
    Matcher { (leftee: IssueListResponse) =>
      MatchResult(leftee.displayed == rightee.displayed
          && leftee.columns == rightee.columns
          && leftee.end == rightee.end
          && leftee.issueHash == rightee.issueHash
          && leftee.issues == rightee.issues
          && leftee.start == rightee.start
          && leftee.total == rightee.total,
        s"""The ${IssueListResponseFailureMsg(leftee, rightee)}""",
        s"""The ${IssueListResponseNegatedFailureMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * Each field line is empty when that field matches. The final replaceAll in multiline mode
   * strips whitespace that runs up to a line end, and this also removes the blank lines left by
   * matching fields. Only the header, both objects and the differing fields remain.
   */
  private def IssueListResponseFailureMsg(leftee: IssueListResponse, rightee: IssueListResponse) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} does not have the shape:
      ${rightee}
      ${if (leftee.displayed != rightee.displayed){ s"displayed: ${(leftee.displayed, rightee.displayed)}" } else {""}}
      ${if (leftee.columns == rightee.columns){ "" } else {"columns: " + listComparision(leftee.columns, rightee.columns)}}
      ${if (leftee.end != rightee.end){ s"end: ${(leftee.end, rightee.end)}" } else {""}}
      ${if (leftee.issueHash == rightee.issueHash){ "" } else {"issueHash: " + stringComparison(leftee.issueHash, rightee.issueHash)}}
      ${if (leftee.issues == rightee.issues){ "" } else {"issues: " + listComparision(leftee.issues, rightee.issues)}}
      ${if (leftee.start != rightee.start){ s"start: ${(leftee.start, rightee.start)}" } else {""}}
      ${if (leftee.total != rightee.total){ s"total: ${(leftee.total, rightee.total)}" } else {""}}
    """.replaceAll("(?m)\\s+$", "")

  /**
   * Shares the layout of the failure message except for issueHash, which is rendered as a raw
   * character zip without the empty-side wording of listComparision. When either hash is empty,
   * that line therefore shows an empty sequence.
   */
  private def IssueListResponseNegatedFailureMsg(leftee: IssueListResponse, rightee: IssueListResponse) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} unexpectedly has the shape:
      ${rightee}
      ${if (leftee.displayed != rightee.displayed){ s"displayed: ${(leftee.displayed, rightee.displayed)}" } else {""}}
      ${if (leftee.columns == rightee.columns){ "" } else {"columns: " + listComparision(leftee.columns, rightee.columns)}}
      ${if (leftee.end != rightee.end){ s"end: ${(leftee.end, rightee.end)}" } else {""}}
      ${if (leftee.issueHash == rightee.issueHash){ "" } else {s"issueHash: ${leftee.issueHash zip rightee.issueHash}"}}
      ${if (leftee.issues == rightee.issues){ "" } else {"issues: " + listComparision(leftee.issues, rightee.issues)}}
      ${if (leftee.start != rightee.start){ s"start: ${(leftee.start, rightee.start)}" } else {""}}
      ${if (leftee.total != rightee.total){ s"total: ${(leftee.total, rightee.total)}" } else {""}}
    """.replaceAll("(?m)\\s+$", "")

  /**
   * Because && binds tighter than ||, equal custom field ids also match on their own, whatever the
   * names. For example, expected ("A", 5) matches actual ("B", 5), and expected ("A", -1) matches
   * actual ("A", 7).
   */
  def beLike(rightee: TimeMetricResponse) = {
    Matcher { (leftee: TimeMetricResponse) =>
      // an expected custom field id of -1 lets a matching name suffice
      MatchResult((leftee.getName == rightee.getName && rightee.getCustomFieldId == -1 || leftee.getCustomFieldId == rightee.getCustomFieldId),
        s"""The ${TimeMetricResponseFailureMsg(leftee, rightee)}""",
        s"""The ${TimeMetricResponseNegatedFailureMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * The name line appears whenever the names differ. The customFieldId line is suppressed when the
   * expected id is -1 or the ids agree, which mirrors the matcher's id rule.
   */
  private def TimeMetricResponseFailureMsg(leftee: TimeMetricResponse, rightee: TimeMetricResponse) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} does not have the shape:
      ${rightee}
      ${if (leftee.getName == rightee.getName){ "" } else {"name: " + stringComparison(leftee.getName, rightee.getName)}}
      ${if (rightee.getCustomFieldId == -1 || leftee.getCustomFieldId == rightee.getCustomFieldId){ "" } else {s"customFieldId: ${(leftee.getCustomFieldId, rightee.getCustomFieldId)}"}}
    """.replaceAll("(?m)\\s+$", "")

  /**
   * Renders a name difference as a direct zip of characters instead of through stringComparison.
   */
  private def TimeMetricResponseNegatedFailureMsg(leftee: TimeMetricResponse, rightee: TimeMetricResponse) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} unexpectedly has the shape:
      ${rightee}
      ${if (leftee.getName == rightee.getName){ "" } else {s"name: ${leftee.getName zip rightee.getName}"}}
      ${if (rightee.getCustomFieldId == -1 || leftee.getCustomFieldId == rightee.getCustomFieldId){ "" } else {s"customFieldId: ${(leftee.getCustomFieldId, rightee.getCustomFieldId)}"}}
    """.replaceAll("(?m)\\s+$", "")

  /**
   * Matches on any of three alternatives: the same project key when the expected id is -1; the
   * same id when the expected custom field id is -1; or the same custom field id and name. For
   * example, expected (key "P", id -1) matches any actual entry whose project key is "P".
   */
  def beLike(rightee: TimeMetricEntry) = {
    Matcher { (leftee: TimeMetricEntry) =>
      MatchResult(
        (((leftee.getProjectKey == rightee.getProjectKey && rightee.getId == -1) || (leftee.getId == rightee.getId && rightee.getCustomFieldId == -1)) || (leftee.getCustomFieldId == rightee.getCustomFieldId && leftee.getName == rightee.getName)),
        s"""The ${failureShapedMsg(leftee, rightee)}""",
        s"""The ${negatedFailureShapedMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * Passes if at least one entry in the actual list agrees with the expected entry on plugin key,
   * factory key, condition id and name. Other fields are ignored, and an empty list never matches.
   */
  def contain(rightee: TimeMetricDefinitionEntry) = {
    Matcher { (leftee: List[TimeMetricDefinitionEntry]) =>
      MatchResult(
       leftee.exists(
          (entry: TimeMetricDefinitionEntry) => {
            // The expected value is on the left of each comparison here, unlike the other
            // matchers, though == gives the same result either way.
            rightee.getPluginKey == entry.getPluginKey &&
              rightee.getFactoryKey == entry.getFactoryKey &&
              rightee.getConditionId == entry.getConditionId &&
              rightee.getName == entry.getName
          }
        ),
        s"""The ${failureContainMsg(leftee, rightee)}""",
        s"""The ${negatedFailureContainMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * Relies on toString for both sides, so the message is only as detailed as the model's string
   * form.
   */
  private def failureContainMsg(leftee: Any, rightee: Any) =
    s"""${leftee.getClass.getSimpleName} ${leftee}
does not contain: ${rightee}"""

  private def negatedFailureContainMsg(leftee: Any, rightee: Any) =
    s"""${leftee.getClass.getSimpleName} ${leftee}
unexpectedly has the shape: ${rightee}"""

  /**
   * The id is skipped when ignoreId is set or the expected id is -1. The JQL query, the duration
   * and the default-goal flag are always compared.
   */
  def beLike(rightee: GoalDTO, ignoreId: Boolean = false) = {
    Matcher { (leftee: GoalDTO) =>
      MatchResult((ignoreId || rightee.getId == -1 || leftee.getId == rightee.getId) &&
          leftee.getJqlQuery == rightee.getJqlQuery &&
          leftee.getDuration == rightee.getDuration &&
          leftee.isDefaultGoal == rightee.isDefaultGoal,
        s"""The ${GoalResponseFailureMsg(leftee, rightee, ignoreId)}""",
        s"""The ${GoalResponseNegatedFailureMsg(leftee, rightee, ignoreId)}"""
      )
    }
  }

  /**
   * Receives the same ignoreId as the matcher, so an id line is printed only when the id actually
   * took part in the comparison.
   */
  private def GoalResponseFailureMsg(leftee: GoalDTO, rightee: GoalDTO, ignoreId: Boolean = false) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} does not have the shape:
      ${rightee}
      ${if (ignoreId || rightee.getId == -1 || leftee.getId == rightee.getId){ "" } else {s"id: ${(leftee.getId, rightee.getId)}"}}
      ${if (leftee.getJqlQuery == rightee.getJqlQuery){ "" } else {"jqlQuery: " + stringComparison(leftee.getJqlQuery, rightee.getJqlQuery)}}
      ${if (leftee.getDuration == rightee.getDuration){ "" } else {s"duration: ${(leftee.getDuration, rightee.getDuration)}"}}
       ${if (leftee.isDefaultGoal != rightee.isDefaultGoal){ s"defaultGoal: ${(leftee.isDefaultGoal, rightee.isDefaultGoal)}" } else {""}}
    """.replaceAll("(?m)\\s+$", "")

  private def GoalResponseNegatedFailureMsg(leftee: GoalDTO, rightee: GoalDTO, ignoreId: Boolean = false) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} unexpectedly has the shape:
      ${rightee}
      ${if (ignoreId || rightee.getId == -1 || leftee.getId == rightee.getId){ "" } else {s"id: ${(leftee.getId, rightee.getId)}"}}
      ${if (leftee.getJqlQuery == rightee.getJqlQuery){ "" } else {"jqlQuery: " + stringComparison(leftee.getJqlQuery, rightee.getJqlQuery)}}
      ${if (leftee.getDuration == rightee.getDuration){ "" } else {s"duration: ${(leftee.getDuration, rightee.getDuration)}"}}
       ${if (leftee.isDefaultGoal != rightee.isDefaultGoal){ s"defaultGoal: ${(leftee.isDefaultGoal, rightee.isDefaultGoal)}" } else {""}}
    """.replaceAll("(?m)\\s+$", "")

  /**
   * One builder serves both messages: msg supplies the phrase that follows the actual object. The
   * Option description is unwrapped to "" so it can go through compareString.
   */
  private def FieldResponseFailureMsg(leftee: FieldResponse, rightee: FieldResponse, msg: String) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} ${msg}:
      ${rightee}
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

  /**
   * Lists only the fields among fieldName, order and value that differ, using the same compare
   * helpers as the field message.
   */
  private def ValueResponseFailureMsg(leftee: ValueResponse, rightee: ValueResponse, msg: String) =
    s"""${leftee.getClass.getSimpleName}
      ${leftee} ${msg}:
      ${rightee}
      ${compareString(leftee.fieldName, rightee.fieldName, "fieldName")}
      ${compareValue(leftee.order, rightee.order, "order")}
      ${compareString(leftee.value, rightee.value, "value")}
    """.replaceAll("(?m)\\s+$", "")

  /**
   * Returns an empty string on equality, which the trailing-whitespace strip then removes. For
   * example, order 2 against expected 3 gives "order: 2 should be 3".
   */
  private def compareValue(leftValue: Any, rightValue: Any, valueName: String) = {
    if (leftValue == rightValue) { "" }
    else s"${valueName}: ${leftValue} should be ${rightValue}"
  }

  /**
   * Delegates the rendering of a differing string to stringComparison, prefixed by the field name.
   */
  private def compareString(leftString: String, rightString: String, valueName: String) = {
    if (leftString == rightString) { "" }
    else s"${valueName}: ${stringComparison(leftString, rightString)}"
  }

  /**
   * Splits both strings into character lists so that they can be paired position by position.
   */
  private def stringComparison(leftee: String, rightee: String) =
    listComparision(leftee.toList, rightee.toList)

  /**
   * When both sides are non-empty, zip stops at the shorter list, so extra elements are not shown.
   * For example, "abc" against "abd" gives "(a,a), (b,b), (c,d)", but "ab" against "abc" gives
   * only "(a,a), (b,b)". Two empty lists give "".
   */
  private def listComparision[A](leftee: List[A], rightee: List[A]) = {
    if (leftee.isEmpty && rightee.nonEmpty) s"Expected [$rightee] but was empty"
    else if(leftee.nonEmpty && rightee.isEmpty) s"Expected empty string but was [$leftee]"
    else (leftee zip rightee).mkString(", ")
  }

  /**
   * Groups are compared by count and by their set of names, so order is ignored. Duplicates can
   * hide a difference: names a, a, b match a, b, b because both lists have three groups and the
   * name set {a, b}.
   */
  def beLike(rightee: RequestTypeResponse) = {
    Matcher { (leftee: RequestTypeResponse) =>
      MatchResult(
        leftee.cvId == rightee.cvId
         && leftee.key == rightee.key
         && leftee.icon == rightee.icon
         && leftee.issueType == rightee.issueType
         && leftee.name == rightee.name
         && leftee.description == rightee.description
         && (leftee.groups.length == rightee.groups.length
             && (leftee.groups.map(g => g.name).toSet == rightee.groups.map(g => g.name).toSet))
         && leftee.order == rightee.order,
        s"""The ${failureShapedMsg(leftee, rightee)}""",
        s"""The ${negatedFailureShapedMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * Applies the same rules as beLike for request types but leaves out the icon, so requests whose
   * icon differs still match.
   */
  def beLikeIgnoreIcon(rightee: RequestTypeResponse) = {
    Matcher { (leftee: RequestTypeResponse) =>
      MatchResult(
        leftee.cvId == rightee.cvId
          && leftee.key == rightee.key
          && leftee.issueType == rightee.issueType
          && leftee.name == rightee.name
          && leftee.description == rightee.description
          && (leftee.groups.length == rightee.groups.length
          && (leftee.groups.map(g => g.name).toSet == rightee.groups.map(g => g.name).toSet))
          && leftee.order == rightee.order,
        s"""The ${failureShapedMsg(leftee, rightee)}""",
        s"""The ${negatedFailureShapedMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * Compares twelve fields with ==, including the Option description. Both messages come from
   * FieldResponseFailureMsg and differ only in the phrase passed in.
   */
  def beLike(rightee: FieldResponse) = {
    Matcher { (leftee: FieldResponse) =>
      MatchResult(
        leftee.id == rightee.id
          && leftee.defaultValue == rightee.defaultValue
          && leftee.description == rightee.description
          && leftee.descriptionHtml == rightee.descriptionHtml
          && leftee.displayed == rightee.displayed
          && leftee.fieldId == rightee.fieldId
          && leftee.fieldType == rightee.fieldType
          && leftee.jiraName == rightee.jiraName
          && leftee.jiraRequired == rightee.jiraRequired
          && leftee.label == rightee.label
          && leftee.order == rightee.order
          && leftee.sdRequired == rightee.sdRequired,
        s"""The ${FieldResponseFailureMsg(leftee, rightee, "does not have the shape")}""",
        s"""The ${FieldResponseFailureMsg(leftee, rightee, "unexpectedly had the shape")}"""
      )
    }
  }

  /**
   * All three fields must be equal, and order is compared as a value rather than as a string.
   */
  def beLike(rightee: ValueResponse) = {
    Matcher { (leftee: ValueResponse) =>
      MatchResult(
        leftee.fieldName == rightee.fieldName
          && leftee.order == rightee.order
          && leftee.value == rightee.value,
        s"""The ${ValueResponseFailureMsg(leftee, rightee, "does not have the shape")}""",
        s"""The ${ValueResponseFailureMsg(leftee, rightee, "unexpectedly had the shape")}"""
      )
    }
  }

  /**
   * Requires all six app-link and space getters to be equal. The messages print both objects whole
   * rather than listing the differing fields.
   */
  def beLike(rightee: ConfluenceKBLinkResponse) = {
    Matcher { (leftee: ConfluenceKBLinkResponse) =>
      MatchResult(
        leftee.getAppLinkId == rightee.getAppLinkId
          && leftee.getAppLinkName == rightee.getAppLinkName
          && leftee.getAppLinkUrl == rightee.getAppLinkUrl
          && leftee.getSpaceKey == rightee.getSpaceKey
          && leftee.getSpaceName == rightee.getSpaceName
          && leftee.getSpaceUrl == rightee.getSpaceUrl,
        s"""The ${failureShapedMsg(leftee, rightee)}""",
        s"""The ${negatedFailureShapedMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * Requires all six login-outcome fields to be equal, so an expected value must state every
   * field, not only the one under test.
   */
  def beLike(rightee: LogInAttemptResponse) = {
    Matcher { (leftee: LogInAttemptResponse) =>
      MatchResult(
        leftee.captchaFailure == rightee.captchaFailure
          && leftee.communicationError == rightee.communicationError
          && leftee.elevatedSecurityCheckShown == rightee.elevatedSecurityCheckShown
          && leftee.loginError == rightee.loginError
          && leftee.loginFailedByPermissions == rightee.loginFailedByPermissions
          && leftee.loginSucceeded == rightee.loginSucceeded,
        s"""The ${failureShapedMsg(leftee, rightee)}""",
        s"""The ${negatedFailureShapedMsg(leftee, rightee)}"""
      )
    }
  }

  /**
   * Serves every matcher that has no field-level message. The class name comes from the runtime
   * class of the actual value.
   */
  private def failureShapedMsg(leftee: Any, rightee: Any) =
    s"""${leftee.getClass.getSimpleName} ${leftee}
does not have the shape: ${rightee}"""

  /**
   * Uses the same wording as negatedFailureContainMsg, so a negated shape failure and a negated
   * contain failure read alike.
   */
  private def negatedFailureShapedMsg(leftee: Any, rightee: Any) =
    s"""${leftee.getClass.getSimpleName} ${leftee}
unexpectedly has the shape: ${rightee}"""
}
