/*
 * Describes a report to add or edit for a service desk as a JSON body: id, service desk id, name,
 * position order, a list of series and an optional target. The @JsonProperty marks let Jackson use
 * the private fields directly, and unknown incoming properties are ignored.
 */
package it.com.tormevex.servicedesk.client.reports.request;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddOrEditReportRequest {
    @JsonProperty
    private long id;
    @JsonProperty
    private long serviceDeskId;
    @JsonProperty
    private String name;
    @JsonProperty
    private int order;
    @JsonProperty
    private List<AddSeriesRequest> series;
    /**
     * Boxed, so the target can be left null, while id, serviceDeskId and order are primitives that
     * read as 0 if deserialised without them.
     */
    @JsonProperty
    private Long target;

    public AddOrEditReportRequest(long id, long serviceDeskId, String name, int order, List<AddSeriesRequest> series, Long target) {
        this.id = id;
        this.serviceDeskId = serviceDeskId;
        this.name = name;
        this.order = order;
        this.series = series;
        this.target = target;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServiceDeskId() {
        return serviceDeskId;
    }

    public void setServiceDeskId(long serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<AddSeriesRequest> getSeries() {
        return series;
    }

    public void setSeries(List<AddSeriesRequest> series) {
        this.series = series;
    }

    public Long getTarget() {
        return target;
    }

    public void setTarget(Long target) {
        this.target = target;
    }
}
