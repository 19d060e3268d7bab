/*
 * Bundles ScalaTest matchers, Either value extraction and ModelMatchers into one mixin.
 */
package it.com.tormevex.servicedesk.matchers

import org.scalatest.Matchers
import org.scalatest.EitherValues

trait ScalaTestMatchers
  extends Matchers
  with EitherValues
  with ModelMatchers
