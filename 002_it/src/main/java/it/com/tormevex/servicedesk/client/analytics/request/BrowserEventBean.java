/*
 * Holds one browser event's name, string-keyed properties and time delta; each private field
 * carries @JsonProperty so Jackson can serialize it even though no getters exist.
 */
package it.com.tormevex.servicedesk.client.analytics.request;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class BrowserEventBean
{
    @JsonProperty
    private String name;

    @JsonProperty
    private Map<String, String> properties;

    @JsonProperty
    private long timeDelta;

    public BrowserEventBean(String name, Map<String, String> properties, long timeDelta)
    {
        this.name = name;
        this.properties = properties;
        this.timeDelta = timeDelta;
    }
}
