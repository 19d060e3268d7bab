/*
 * Bundles ScalaTest matchers, Either and Option value helpers, inside-matching and Mockito mocking
 * into one trait for tests to mix in.
 */
package it.com.tormevex.servicedesk

import org.scalatest.OptionValues._
import org.scalatest._
import org.scalatest.matchers.ShouldMatchers
import org.scalatest.mock.MockitoSugar

trait ServiceDeskTestMatcher extends MockitoSugar with Matchers with EitherValues with OptionValues with Inside with ShouldMatchers
