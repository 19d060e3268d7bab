/*
 * ScalaTest "be" matcher that unwraps an optional property value, reads it as a Java string-keyed
 * map, and compares its entries with an expected map.
 */
package it.com.tormevex.servicedesk.matchers

import org.scalatest.matchers.{BeMatcher, MatchResult}
import scala.collection.JavaConverters._

case class PropertyValueMatcher(expected: Map[String, AnyRef]) extends BeMatcher[Option[AnyRef]] {
  override def apply(left: Option[AnyRef]): MatchResult = {
    // A None input makes get throw, and a value that is not a java.util.Map throws
    // ClassCastException instead of failing the match.
    val actual = left.get.asInstanceOf[java.util.Map[String, AnyRef]].asScala
    MatchResult(
      actual == expected,
      s"Property value was not $expected",
      s"Property value was $expected"
    )
  }
}
