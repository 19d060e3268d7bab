// Stand-in for the outside library com.atlassian.fugue (Scala converters, older package): only the conversions this suite calls.
package com.atlassian.fugue.converters

import com.atlassian.fugue.{Either => FEither, Option => FOption}

/** `toScala` on fugue values, Java collections and Java number boxes. */
object ScalaConverters extends LowPriorityScalaConverters {

  implicit class FugueOptionToScala[A](val o: FOption[A]) extends AnyVal {
    def toScala: scala.Option[A] = if (o.isDefined) Some(o.get) else None
  }

  implicit class FugueEitherToScala[L, R](val e: FEither[L, R]) extends AnyVal {
    def toScala: scala.util.Either[L, R] = if (e.isRight) Right(e.right.get) else Left(e.left.get)
  }

  implicit class JavaDoubleToScala(val d: java.lang.Double) extends AnyVal {
    def toScala: Double = d.doubleValue
  }

  implicit class JavaLongToScala(val l: java.lang.Long) extends AnyVal {
    def toScala: Long = l.longValue
  }

  implicit class JavaIntegerToScala(val i: java.lang.Integer) extends AnyVal {
    def toScala: Int = i.intValue
  }
}

trait LowPriorityScalaConverters {
  implicit class JavaIterableToScala[A](val as: java.lang.Iterable[A]) {
    def toScala: Iterable[A] = scala.collection.JavaConverters.iterableAsScalaIterableConverter(as).asScala
  }
}
