// Stand-in for the outside library com.atlassian.plugins.rest (common json): only the members this suite calls, on Jackson 1.
package com.atlassian.plugins.rest.common.json;

import java.io.IOException;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

/** Marshals with Jackson 1, reading both JAXB and Jackson annotations; null properties are left out. */
public final class DefaultJaxbJsonMarshaller implements JaxbJsonMarshaller {
    private final ObjectMapper mapper = new ObjectMapper();

    private DefaultJaxbJsonMarshaller() {
        AnnotationIntrospector introspector =
                new AnnotationIntrospector.Pair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
        mapper.setSerializationConfig(mapper.getSerializationConfig()
                .withAnnotationIntrospector(introspector)
                .withSerializationInclusion(JsonSerialize.Inclusion.NON_NULL));
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public String marshal(Object jaxbBean) {
        try {
            return mapper.writeValueAsString(jaxbBean);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot marshal " + jaxbBean.getClass().getName() + " to JSON", e);
        }
    }

    public static final class Builder {
        private Builder() {}

        public DefaultJaxbJsonMarshaller build() { return new DefaultJaxbJsonMarshaller(); }
    }
}
