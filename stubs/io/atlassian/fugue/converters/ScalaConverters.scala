// Stand-in for the outside library io.atlassian.fugue (Scala converters): only the conversions this suite calls.
package io.atlassian.fugue.converters

import io.atlassian.fugue.{Either => FEither, Option => FOption}

/** `toScala` on fugue values and `toJava` on Scala ones; Scala primitives become their Java boxes. */
object ScalaConverters {

  /** How a Scala value of type A is held in a fugue container: J is the Java type. */
  trait ToJava[A] {
    type J
    def apply(a: A): J
  }

  object ToJava extends LowPriorityToJava {
    type Aux[A, B] = ToJava[A] { type J = B }
    def of[A, B](f: A => B): Aux[A, B] = new ToJava[A] {
      type J = B
      def apply(a: A): B = f(a)
    }
    implicit val long: Aux[Long, java.lang.Long] = of(Long.box)
    implicit val int: Aux[Int, java.lang.Integer] = of(Int.box)
    implicit val double: Aux[Double, java.lang.Double] = of(Double.box)
    implicit val boolean: Aux[Boolean, java.lang.Boolean] = of(Boolean.box)
  }

  trait LowPriorityToJava {
    implicit def ref[A <: AnyRef]: ToJava.Aux[A, A] = ToJava.of(identity[A])
  }

  implicit class ScalaOptionToJava[A](val o: scala.Option[A]) extends AnyVal {
    def toJava(implicit c: ToJava[A]): FOption[c.J] = o.fold(FOption.none[c.J]())(a => FOption.some(c(a)))
  }

  implicit class FugueOptionToScala[A](val o: FOption[A]) extends AnyVal {
    def toScala: scala.Option[A] = if (o.isDefined) Some(o.get) else None
  }

  implicit class FugueEitherToScala[L, R](val e: FEither[L, R]) extends AnyVal {
    def toScala: scala.util.Either[L, R] = if (e.isRight) Right(e.right.get) else Left(e.left.get)
  }
}
