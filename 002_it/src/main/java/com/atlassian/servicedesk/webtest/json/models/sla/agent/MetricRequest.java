// Product test framework (own code): an SLA time metric as it is created (no id) or updated (with its id).
package com.atlassian.servicedesk.webtest.json.models.sla.agent;

import io.atlassian.fugue.Option;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class MetricRequest {
    @JsonProperty private final Long id;
    @JsonProperty private final String name;
    @JsonProperty private final MetricConfigRequest config;

    public MetricRequest(Option<Long> id, Option<String> name, Option<MetricConfigRequest> config) {
        this.id = id.getOrNull();
        this.name = name.getOrNull();
        this.config = config.getOrNull();
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public MetricConfigRequest getConfig() { return config; }
}
