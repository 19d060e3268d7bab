/*
 * Request body for adding a chart series, holding a series key, label, colour, JQL query and time
 * metric id. Every field is set by the single constructor and can be changed later through its
 * setter, and @JsonAutoDetect lets Jackson use these accessors.
 */
package it.com.tormevex.servicedesk.client.reports.request;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing when this type is read.
 */
@JsonIgnoreProperties(
    ignoreUnknown = true
)
@JsonAutoDetect
public class AddSeriesRequest {


    private String serieskey;
    private String label;
    private String color;
    private String jql;
    /**
     * The zero initialiser is always overwritten, because the only constructor assigns this field.
     */
    private long timeMetricId = 0;

    public AddSeriesRequest(String serieskey, String label, String color, String jql, long timeMetricId) {
        this.serieskey=serieskey;
        this.label=label;
        this.color=color;
        this.jql=jql;
        this.timeMetricId=timeMetricId;
    }

    public String getSerieskey() {
        return serieskey;
    }

    public void setSerieskey(String serieskey) {
        this.serieskey = serieskey;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getJql() {
        return jql;
    }

    public void setJql(String jql) {
        this.jql = jql;
    }

    public long getTimeMetricId() {
        return timeMetricId;
    }

    public void setTimeMetricId(long timeMetricId) {
        this.timeMetricId = timeMetricId;
    }
}
