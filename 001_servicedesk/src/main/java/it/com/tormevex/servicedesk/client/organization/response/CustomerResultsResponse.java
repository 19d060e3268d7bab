// Own model: a page of an organization's members.
package it.com.tormevex.servicedesk.client.organization.response;

import java.util.List;

/**
 * Unknown properties are ignored.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerResultsResponse {
    /**
     * Members on this page in the order the server sent them; null if the key is absent.
     */
    private List<CustomerPageResponseItem> results;

    public List<CustomerPageResponseItem> getResults() { return results; }
    public void setResults(List<CustomerPageResponseItem> results) { this.results = results; }
}
