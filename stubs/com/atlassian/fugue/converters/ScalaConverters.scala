// Stand-in for the outside library com.atlassian.fugue (Scala converters, older package): only the conversions this suite calls.
package com.atlassian.fugue.converters

/** `toScala` on Java collections and Java Double boxes. */
object ScalaConverters {

  implicit class JavaDoubleToScala(val d: java.lang.Double) extends AnyVal {
    def toScala: Double = d.doubleValue
  }

  implicit class JavaIterableToScala[A](val as: java.lang.Iterable[A]) {
    def toScala: Iterable[A] = scala.collection.JavaConverters.iterableAsScalaIterableConverter(as).asScala
  }
}
