/*
 * Static helper that passes a bean to the given JAXB JSON marshaller and returns the resulting
 * string.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.plugins.rest.common.json.JaxbJsonMarshaller;

public class ServiceDeskJaxbJsonMashallerJavaShim {
    public static String marshal(JaxbJsonMarshaller jsonMarshaller, Object bean) {
        return jsonMarshaller.marshal(bean);
    }
}
