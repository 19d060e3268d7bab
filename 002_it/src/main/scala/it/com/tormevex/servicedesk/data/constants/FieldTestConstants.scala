/*
 * Holds a single integer constant that integration tests mix in as a trait.
 */
package it.com.tormevex.servicedesk.data.constants

trait FieldTestConstants {
  val RTId = 4
}
