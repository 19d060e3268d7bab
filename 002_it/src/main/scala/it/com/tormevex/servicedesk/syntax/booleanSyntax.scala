/*
 * Turns a Boolean check into an Eitherz, with the by-name error built only on failure.
 */
package it.com.tormevex.servicedesk.syntax

import it.com.tormevex.servicedesk._

trait booleanSyntax {

  implicit class BooleanSyntax[A](b: Boolean){
    def ifFalse[B](error: => B): Eitherz[B, JSDSuccess] = if(b){
      Rightz(JSDSuccess.success)
    }else{
      Leftz(error)
    }

    /**
     * Mirror of ifFalse: true yields the error, false yields success.
     */
    def ifTrue[B](error: => B): Eitherz[B, JSDSuccess] = if(b){
      Leftz(error)
    }else{
      Rightz(JSDSuccess.success)
    }

  }
}
