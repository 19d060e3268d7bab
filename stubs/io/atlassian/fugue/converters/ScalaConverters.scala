// Stand-in for the outside library io.atlassian.fugue (Scala converters): only the conversions this suite calls.
package io.atlassian.fugue.converters

import io.atlassian.fugue.{Either => FEither, Option => FOption}

/** `toScala` on fugue values and `toJava` on Scala options. */
object ScalaConverters {

  implicit class ScalaOptionToJava[A](val o: scala.Option[A]) extends AnyVal {
    def toJava: FOption[A] = o.fold(FOption.none[A]())(a => FOption.some(a))
  }

  implicit class FugueOptionToScala[A](val o: FOption[A]) extends AnyVal {
    def toScala: scala.Option[A] = if (o.isDefined) Some(o.get) else None
  }

  implicit class FugueEitherToScala[L, R](val e: FEither[L, R]) extends AnyVal {
    def toScala: scala.util.Either[L, R] = if (e.isRight) Right(e.right.get) else Left(e.left.get)
  }
}
