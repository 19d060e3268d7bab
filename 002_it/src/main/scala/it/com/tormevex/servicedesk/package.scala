/*
 * Gives all code in the servicedesk package the Eitherz, Leftz and Rightz names for scalaz
 * disjunctions, plus eitherzSyntax, marshalSyntax and booleanSyntax.
 */
package it.com.tormevex

import it.com.tormevex.servicedesk.syntax.{booleanSyntax, eitherzSyntax, marshalSyntax}
import scalaz.{-\/, \/, \/-}

package object servicedesk extends eitherzSyntax with marshalSyntax with booleanSyntax {
  type Eitherz[+A, +B] = \/[A, B]
  type Leftz[+A] = -\/[A]
  type Rightz[+A] = \/-[A]

  val Eitherz: \/.type = \/
  val Leftz: -\/.type = -\/
  val Rightz: \/-.type = \/-
}
