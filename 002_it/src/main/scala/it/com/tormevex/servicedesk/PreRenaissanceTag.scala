/*
 * Defines a ScalaTest tag; its name string, not the object name, drives test filtering.
 */
package it.com.tormevex.servicedesk

import org.scalatest.Tag

case object PreRenaissanceTag extends Tag("com.atlassian.servicedesk.PreRenaissanceTag")
