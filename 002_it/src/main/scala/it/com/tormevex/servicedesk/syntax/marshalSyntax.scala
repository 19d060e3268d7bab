/*
 * Gives Scala sequences, lists, vectors, maps, options of these and any other reference object
 * `marshal` and `optionalMarshal` methods, which hand the value to ServiceDeskJaxbJsonMashaller.
 * Scala collections are first turned into Java ones with JavaConverters' `asJava`. Each call
 * builds a new marshaller, so calls share no state. Mixing in the trait brings these implicit
 * classes into scope.
 */
package it.com.tormevex.servicedesk.syntax

import it.com.tormevex.servicedesk.flakeytests.ServiceDeskJaxbJsonMashaller

import scala.collection.JavaConverters._

/**
  * Imports implicits which add marshalling methods to many common types
  */
trait marshalSyntax {

  /**
   * Scala picks the most specific applicable conversion, so a List or Vector goes to its own class
   * below and not to this one or to the AnyRef fallback.
   */
  implicit class ServiceDeskSeqMarshalSyntax[A](val obj: Seq[A]) {
    def marshal: String = (new ServiceDeskJaxbJsonMashaller).marshal(obj.asJava)
  }

  implicit class ServiceDeskListMarshalSyntax[A](val obj: List[A]) {
    def marshal: String = (new ServiceDeskJaxbJsonMashaller).marshal(obj.asJava)
  }

  implicit class ServiceDeskVectorMarshalSyntax[A](val obj: Vector[A]) {
    def marshal: String = (new ServiceDeskJaxbJsonMashaller).marshal(obj.asJava)
  }

  /**
   * `asJava` gives a java.util.Map view, so the marshaller gets a Java map rather than a Scala
   * one.
   */
  implicit class ServiceDeskMapMarshalSyntax[A, B](val obj: Map[A, B]) {
    def marshal: String = (new ServiceDeskJaxbJsonMashaller).marshal(obj.asJava)
  }

  /**
   * Fallback for other references: the object is passed unchanged, so a Scala collection without
   * its own class here, such as a Set, is not converted.
   */
  implicit class ServiceDeskMarshalSyntax(val obj: AnyRef) {
    def marshal: String = (new ServiceDeskJaxbJsonMashaller).marshal(obj)
  }

  implicit class ServiceDeskSeqOptionalMarshalSyntax[A](val obj: Option[Seq[A]]) {
    /**
     * `obj.map` converts only the wrapped collection, and None stays None.
     */
    def optionalMarshal: String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(obj.map(_.asJava))
    /**
     * The default is passed to the marshaller's curried overload, and the marshaller decides how
     * it is used.
     */
    def optionalMarshal(default: String): String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(default)(obj.map(_.asJava))
  }

  implicit class ServiceDeskListOptionalMarshalSyntax[A](val obj: Option[List[A]]) {
    def optionalMarshal: String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(obj.map(_.asJava))
    def optionalMarshal(default: String): String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(default)(obj.map(_.asJava))
  }

  implicit class ServiceDeskVectorOptionalMarshalSyntax[A](val obj: Option[Vector[A]]) {
    def optionalMarshal: String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(obj.map(_.asJava))
    def optionalMarshal(default: String): String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(default)(obj.map(_.asJava))
  }

  implicit class ServiceDeskMapOptionalMarshalSyntax[A, B](val obj: Option[Map[A, B]]) {
    def optionalMarshal: String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(obj.map(_.asJava))
    def optionalMarshal(default: String): String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(default)(obj.map(_.asJava))
  }

  /**
   * The wrapped value is passed as it is, with no Java conversion.
   */
  implicit class ServiceDeskOptionalMarshalSyntax(val obj: Option[AnyRef]) {
    def optionalMarshal: String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(obj)
    def optionalMarshal(default: String): String = (new ServiceDeskJaxbJsonMashaller).optionalMarshal(default)(obj)
  }
}
