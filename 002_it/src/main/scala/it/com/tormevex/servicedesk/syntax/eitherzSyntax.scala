/*
 * Adds Eitherz helpers to recover from or inspect a left value, and converts an Option into either
 * side of an Eitherz.
 */
package it.com.tormevex.servicedesk.syntax

import it.com.tormevex.servicedesk.Eitherz

import scalaz.syntax.std.option._
import scalaz.{-\/, \/-}

trait eitherzSyntax {

  implicit class EitherzSyntax[A, B](e: Eitherz[A, B]){
    /**
     * A left goes to f and its result replaces it, while a right is returned unchanged.
     */
    def handleError[BB >: B, D](f: A => Eitherz[D, BB]): Eitherz[D, BB] = {
      e match {
        case -\/(a) => f(a)
        case r @ \/-(_) => r
      }
    }

    def foreachError(f: A => Unit): Unit = {
      e match {
        case -\/(a) => f(a)
        case \/-(_) =>
      }
    }
  }

  implicit class OptionSyntax[A](o: Option[A]){
    def toRightz[B](left: => B): Eitherz[B, A] = {
      o.toRightDisjunction(left)
    }
    /**
     * Some becomes the left; None yields the lazily built right.
     */
    def toLeftz[B](right: => B): Eitherz[A, B] = {
      o.toLeftDisjunction(right)
    }
  }

}
