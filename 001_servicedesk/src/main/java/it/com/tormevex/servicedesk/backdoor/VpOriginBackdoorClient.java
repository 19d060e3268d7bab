/*
 * Test client for the vporigin backdoor. It checks whether issues can be bulk-edited to a request
 * type, reads the vpOrigin custom field id in numeric or string form, and searches request type
 * suggestions. Request models are posted as JSON and results are read back through the RestClient
 * helpers.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.backdoor.model.BulkEditRequest;
import it.com.tormevex.servicedesk.backdoor.model.RequestTypeSearchRequest;

import java.util.List;

public class VpOriginBackdoorClient extends RestClient
{
    private static final String BACKDOOR_PATH = "/rest/backdoor/1/vporigin";

    public VpOriginBackdoorClient(JIRAEnvironmentData environmentData)
    {
        super(environmentData.getBaseUrl().toExternalForm(), BACKDOOR_PATH);
    }

    public String canBulkEditRequestType(List<Long> issueIds, Integer requestTypeId)
    {
        // Bundles the target request type and issue ids into one model so the check is a single
        // POST.
        BulkEditRequest request = new BulkEditRequest(requestTypeId, issueIds);
        return postJSONOKResult("/canbulkedit", request, String.class);
    }

    public Long getVpOriginIdAsLong()
    {
        Either<ClientResponse, Long> response = getLong("/idAsLong");
        // getOrThrow returns the right value or builds the exception from the supplier; the
        // supplier runs only on the error path, so left().get() always finds the error response to
        // put into the message.
        return response.getOrThrow(() -> new RuntimeException("Error when getting vpOrigin custom field id " + response.left().get()));
    }

    public String getVpOriginId()
    {
        Either<ClientResponse, String> response = getString("/id");
        return response.getOrThrow(() -> new RuntimeException("Error when getting vpOrigin custom field id " + response.left().get()));
    }

    public List<Integer> searchForSuggestions(String searchTerm, Integer maxResults, List<Integer> portalIds)
    {
        RequestTypeSearchRequest request = new RequestTypeSearchRequest(searchTerm, maxResults, portalIds);
        // The anonymous GenericType subclass keeps the List<Integer> element type at runtime, so
        // the JSON array deserializes to integers.
        return postJSONOKResult("search", request, new GenericType<List<Integer>>() {});
    }
}
