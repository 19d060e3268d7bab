// Product test framework (own code): a report of a service desk with its data, as its creation or edit answers it; the id comes as text.
package com.atlassian.servicedesk.webtest.json.models.seriesandreport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportDataResponse {
    private String id;
    private String name;
    private Long target;

    public String getId() { return id; }
    public String getName() { return name; }
    public Long getTarget() { return target; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setTarget(Long target) { this.target = target; }
}
