// Product test framework (own code): the errors and warnings a validation of an SLA configuration finds.
package com.atlassian.servicedesk.webtest.json.models.sla.configuration;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SLAConfigurationValidationResponse {
    @JsonProperty private List<SLAConfigurationError> slaConfigurationErrors;

    public List<SLAConfigurationError> getSlaConfigurationErrors() { return slaConfigurationErrors; }
}
