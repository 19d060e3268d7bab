// Product test framework (own code): one page of canned-response search results with the total hit count.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses;

import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseSearchRestResponse {
    private List<CannedResponseRestResponse> cannedResponses;
    private long totalHits;

    public List<CannedResponseRestResponse> getCannedResponses() { return cannedResponses; }
    public long getTotalHits() { return totalHits; }

    public void setCannedResponses(List<CannedResponseRestResponse> cannedResponses) { this.cannedResponses = cannedResponses; }
    public void setTotalHits(long totalHits) { this.totalHits = totalHits; }
}
