package it.com.tormevex.servicedesk.matchers

import org.scalatest.junit.ShouldMatchersForJUnit
import org.scalatest.EitherValues

/**
 * One mixin giving tests should-matchers, Either value extraction and ModelMatchers.
 */
trait ScalaTestMatchers
  extends ShouldMatchersForJUnit
  with EitherValues
  with ModelMatchers
