// Stand-in for the outside library com.atlassian.scalenium: only the members this suite calls.
package com.atlassian.scalenium.assertion

import com.atlassian.pageobjects.elements.timeout.{ DefaultTimeouts, TimeoutType }
import org.scalatest.Matchers
import org.scalatest.matchers.Matcher

import scala.language.implicitConversions

/**
 * ScalaTest matchers plus `shouldEventually`: `expr shouldEventually matcher` evaluates expr again and again
 * until the matcher accepts it, failing once the timeout passes.
 */
trait TimedAssertions extends Matchers {

  implicit def convertToTimedQuery[T](query: => T): EventualAssertion[T] = new EventualAssertion[T](() => query)

  class EventualAssertion[T](read: () => T) {
    def shouldEventually(matcher: Matcher[T]): Unit = shouldEventually(matcher, TimeoutType.DEFAULT)

    /** Waits up to a duration such as "5 minutes". */
    def shouldEventually(matcher: Matcher[T], timeout: String): Unit =
      waitFor(matcher, scala.concurrent.duration.Duration(timeout).toMillis)

    def shouldEventually(matcher: Matcher[T], timeoutType: TimeoutType): Unit =
      waitFor(matcher, new DefaultTimeouts().timeoutFor(timeoutType))

    private def waitFor(matcher: Matcher[T], timeout: Long): Unit = {
      val deadline = System.currentTimeMillis + timeout
      var result = matcher(read())
      while (!result.matches && System.currentTimeMillis < deadline) {
        Thread.sleep(DefaultTimeouts.INTERVAL)
        result = matcher(read())
      }
      if (!result.matches) throw new AssertionError(s"Not so within $timeout ms: ${result.failureMessage}")
    }
  }
}
