// Product test framework (own code): the keys of a project's issues whose SLA values are out of date.
package com.atlassian.servicedesk.webtest.json.models.sla.consistency;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SlaConsistencyDebugResponse {
    @JsonProperty public List<String> outdatedIssuesKeys;
}
