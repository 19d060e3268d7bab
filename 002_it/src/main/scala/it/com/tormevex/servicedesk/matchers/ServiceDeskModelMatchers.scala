/*
 * Exposes the ModelMatchers members as one importable object.
 */
package it.com.tormevex.servicedesk.matchers

object ServiceDeskModelMatchers extends ModelMatchers
