/*
 * ScalaTest matchers that check a version string is at least a given version, with VersionKit
 * doing both parsing and comparison. The expected version is parsed once, when the matcher is
 * built. The actual string is parsed on each match, and parse failure becomes a failed match
 * instead of an exception.
 */
package it.com.tormevex.servicedesk.matchers

import org.scalatest.matchers.{MatchResult, Matcher}
import com.atlassian.pocketknife.api.version.{SoftwareVersion, VersionKit}

trait JIRAVersionMatchers {

  class JIRAVersionMatcher(expectedVersion: SoftwareVersion) extends Matcher[String] {

    override def apply(left: String): MatchResult = {
      val version: Option[SoftwareVersion] =
        try {
          // Option turns a null parse result into None, just as a caught IllegalArgumentException
          // does.
          Option(VersionKit.parse(left))
        }
        catch {
          case _: IllegalArgumentException => None
        }

      version.fold(MatchResult(false, "this is never true", s"Failed to parse $left. This version string is recognized by VersionKit")) {
        version: SoftwareVersion =>
          MatchResult(
            version.isGreaterThanOrEqualTo(expectedVersion),
            s"""The JIRA version $left was not greater than or equal to "$expectedVersion" """,
            s"""The JIRA version $left was greater than or equal to "$expectedVersion" """
          )
      }
    }
  }

  def beVersionGreaterThanOrEqualTo(expectedVersion: String): JIRAVersionMatcher = {
    // Unlike in apply, a parse failure here is not caught and escapes while the matcher is built.
    val compareVersion = VersionKit.parse(expectedVersion)
    new JIRAVersionMatcher(compareVersion)
  }

}

/**
 * Lets callers import the matcher without mixing in the trait.
 */
object JIRAVersionMatchers extends JIRAVersionMatchers
