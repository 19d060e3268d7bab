// Product test framework (own code): a report with the data of each of its series over time, as the server answers it.
package com.atlassian.servicedesk.webtest.json.models.seriesandreport;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportWithMetrics {
    @JsonProperty private List<Metric> metrics = new ArrayList<>();

    public List<Metric> getMetrics() { return metrics; }

    /** The data of one series: points as [time, value], and the series' statistic (e.g. its average). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Metric {
        @JsonProperty private List<List<Double>> data = new ArrayList<>();
        @JsonProperty private Double statistic;

        public List<List<Double>> getData() { return data; }
        public Double getStatistic() { return statistic; }
    }
}
