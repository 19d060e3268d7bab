// Product test framework (own code): a Left typed on its left side only, to compare with an Either answer.
package com.atlassian.servicedesk.webtest

object Leftz {
  def apply[A](value: A): Left[A, Nothing] = Left(value)
}
