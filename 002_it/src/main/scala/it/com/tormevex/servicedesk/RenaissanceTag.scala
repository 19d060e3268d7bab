/*
 * Defines a ScalaTest tag that test runs can include or exclude by name.
 */
package it.com.tormevex.servicedesk

import org.scalatest.Tag

case object RenaissanceTag extends Tag("com.atlassian.servicedesk.RenaissanceTag")
