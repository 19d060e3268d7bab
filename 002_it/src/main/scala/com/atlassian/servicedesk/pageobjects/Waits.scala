// Page object support (own code): polled conditions over any expression, for the Scala page objects.
package com.atlassian.servicedesk.pageobjects

import com.atlassian.pageobjects.elements.query.{ Conditions, Poller, TimedCondition }
import com.google.common.base.Supplier

object Waits {
  def condition(check: => Boolean): TimedCondition = Conditions.forSupplier(new Supplier[java.lang.Boolean] {
    override def get(): java.lang.Boolean = check
  })

  def until(message: String)(check: => Boolean): Unit = Poller.waitUntilTrue(message, condition(check))
}
