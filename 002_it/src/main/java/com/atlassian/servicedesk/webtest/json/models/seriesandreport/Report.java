// Product test framework (own code): a report of a service desk with its series, as the server answers it.
package com.atlassian.servicedesk.webtest.json.models.seriesandreport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Report {
    @JsonProperty private long id;
    @JsonProperty private String name;
    @JsonProperty private List<Series> series = new ArrayList<>();

    public long getId() { return id; }
    public String getName() { return name; }
    public List<Series> getSeries() { return series; }

    /** One series of the report. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Series {
        @JsonProperty private long id;

        public long getId() { return id; }
    }
}
