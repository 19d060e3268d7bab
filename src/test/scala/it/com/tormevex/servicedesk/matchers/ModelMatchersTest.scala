/*
 * Checks the beLike matchers from ModelMatchers on SLA goals, goal responses and field responses.
 * Each beLike(expected) yields a matcher that is applied to the actual value. The tests read the
 * result's matches flag and, for query and label differences, its failure message.
 */
package it.com.tormevex.servicedesk.matchers

import com.atlassian.fugue.{Option => FugueOption}
import com.atlassian.servicedesk.webtest.json.models.FieldResponse
import com.atlassian.servicedesk.webtest.json.models.sla.{GoalDTO, GoalResponse}
import io.atlassian.fugue.Option.{none, some}
import org.junit.runner.RunWith
import org.scalatest.FunSuite
import org.scalatest.junit.JUnitRunner

/** beLike for goals and fields, as the REST tests compare what the server keeps with what it was sent. */
@RunWith(classOf[JUnitRunner])
class ModelMatchersTest extends FunSuite with ModelMatchers {

  /**
   * The query defaults to priority = High and the duration to an hour in milliseconds; the other
   * option stays none and the flag false.
   */
  private def goal(id: Long, jql: String = "priority = High", duration: Long = 3600000L) =
    GoalDTO.of(id, jql, some(java.lang.Long.valueOf(duration)), none[java.lang.Long], false)

  test("a goal is like another with the same query, duration and default flag; the id counts unless ignored or -1") {
    assert(beLike(goal(1))(goal(1)).matches)
    assert(!beLike(goal(2))(goal(1)).matches)
    assert(beLike(goal(2), ignoreId = true)(goal(1)).matches)
    // An expected id of -1 acts as a wildcard, so goal(-1) is like goal(1) without ignoreId.
    assert(beLike(goal(-1))(goal(1)).matches)
    val otherQuery = beLike(goal(1, jql = "priority = Low"))(goal(1))
    assert(!otherQuery.matches && otherQuery.failureMessage.contains("jqlQuery"))
    assert(!beLike(goal(1, duration = 60000L))(goal(1)).matches)
  }

  test("a goal response with the expected id -1 or no expected duration still has its query and default flag compared") {
    def response(id: Long, jql: String, duration: FugueOption[java.lang.Long], default: Boolean) =
      GoalResponse.of(id, jql, duration, FugueOption.none[Integer], default)
    val hour = FugueOption.some(java.lang.Long.valueOf(3600000L))
    val actual = response(7, "priority = High", hour, false)
    // An expected id of -1 and no expected duration match actual id 7 with an hour; the next two
    // lines show the query and default flag are still compared.
    assert(beLike(response(-1, "priority = High", FugueOption.none[java.lang.Long], false))(actual).matches)
    assert(!beLike(response(-1, "priority = Low", hour, false))(actual).matches)
    assert(!beLike(response(7, "priority = High", FugueOption.none[java.lang.Long], true))(actual).matches)
  }

  test("a field differing only in sdRequired is unlike, and an empty actual text is reported against the expected one") {
    assert(!beLike(FieldResponse(fieldId = "f", label = "l", sdRequired = true))(FieldResponse(fieldId = "f", label = "l")).matches)
    val emptyLabel = beLike(FieldResponse(fieldId = "f", label = "l"))(FieldResponse(fieldId = "f", label = ""))
    // The message quotes the expected value as a List, here List(l), and calls the empty actual
    // label empty.
    assert(emptyLabel.failureMessage.contains("label: Expected [List(l)] but was empty"))
  }
}
