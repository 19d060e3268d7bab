// Stand-in for the outside library com.atlassian.plugins.rest (common json): only the members this suite calls.
package com.atlassian.plugins.rest.common.json;

/** Writes a JAXB-annotated bean as JSON text. */
public interface JaxbJsonMarshaller {
    String marshal(Object jaxbBean);
}
