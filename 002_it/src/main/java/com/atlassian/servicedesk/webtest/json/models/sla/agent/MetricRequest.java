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

    /** The id option holds a whole number, typed loosely so that callers pass their own number type. */
    public MetricRequest(Option<?> id, Option<String> name, Option<MetricConfigRequest> config) {
        this.id = id.isDefined() ? ((Number) id.get()).longValue() : null;
        this.name = name.getOrNull();
        this.config = config.getOrNull();
    }

    /** The same request from the older fugue package's options. */
    public MetricRequest(com.atlassian.fugue.Option<?> id, com.atlassian.fugue.Option<String> name, com.atlassian.fugue.Option<MetricConfigRequest> config) {
        this(Option.option(id.getOrNull()), Option.option(name.getOrNull()), Option.option(config.getOrNull()));
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public MetricConfigRequest getConfig() { return config; }
}
