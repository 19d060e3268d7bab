/*
 * Bundles ScalaTest matchers, Mockito sugar, and the Either, Option and inside helpers into one
 * trait for test suites to mix in.
 */
package it.com.tormevex.servicedesk

import org.scalatest.mock.MockitoSugar
import org.scalatest.{EitherValues, Inside, Matchers, OptionValues}

trait ServiceDeskTestMatcher
  extends MockitoSugar
  with Matchers
  with EitherValues
  with OptionValues
  with Inside
