// Product test framework (own code): a report of a service desk as its creation answers it.
package com.atlassian.servicedesk.webtest.json.models.seriesandreport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportResponse {
    private long id;
    private String name;
    private Long target;

    public long getId() { return id; }
    public String getName() { return name; }
    public Long getTarget() { return target; }

    public void setId(long id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setTarget(Long target) { this.target = target; }
}
