// Own model: one report of a service desk.
package it.com.tormevex.servicedesk.client.reports.response;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ReportResponse {
    private Long id;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
}
