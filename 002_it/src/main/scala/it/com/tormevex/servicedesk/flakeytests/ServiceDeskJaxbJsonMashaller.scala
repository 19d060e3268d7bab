/*
 * Turns objects into JSON strings by passing this instance's JaxbJsonMarshaller and the object to
 * a Java shim; the Option helpers marshal a present value or return a default string when empty.
 */
package it.com.tormevex.servicedesk.flakeytests

import com.atlassian.plugins.rest.common.json.{DefaultJaxbJsonMarshaller, JaxbJsonMarshaller}
import it.com.tormevex.servicedesk.util.ServiceDeskJaxbJsonMashallerJavaShim

class ServiceDeskJaxbJsonMashaller(jsonMarshaller: JaxbJsonMarshaller = DefaultJaxbJsonMarshaller.builder().build()) {

  def marshal(toJson: AnyRef): String = {
    ServiceDeskJaxbJsonMashallerJavaShim.marshal(jsonMarshaller, toJson)
  }

  /**
   * An empty Option yields an empty string.
   */
  def optionalMarshal[A <: AnyRef](opt: Option[A]): String = optionalMarshal("")(opt)

  def optionalMarshal[A <: AnyRef](default: String)(opt: Option[A]): String = {
    opt match {
      case Some(q) => marshal(q)
      case None => default
    }
  }

  /**
   * Gives Java callers, who can't use Scala default arguments, a constructor with the default
   * marshaller.
   */
  def this() = this(DefaultJaxbJsonMarshaller.builder().build())
}
