// Product test framework (own code): an SLA custom field, as the server answers it.
package com.atlassian.servicedesk.webtest.json.models.sla;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SLAFieldResponse {
    @JsonProperty private long id;
    @JsonProperty private String name;

    public long getId() { return id; }
    public String getName() { return name; }

    /** The answer listing all fields. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Fields {
        @JsonProperty private List<SLAFieldResponse> fields = new ArrayList<>();

        public List<SLAFieldResponse> getFields() { return fields; }
    }
}
