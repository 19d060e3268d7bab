/*
 * Defines a ScalaTest tag; runners select or skip tagged tests by its name string.
 */
package it.com.tormevex.servicedesk

import org.scalatest.Tag

case object ABPTag extends Tag("com.atlassian.servicedesk.ABPTag")
