/*
 * Lists service desks from the filtered-by-admin endpoint, adding optional paging parameters and
 * decoding a paged list of InternalServiceDeskDTO.
 */
package it.com.tormevex.servicedesk.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.atlassian.servicedesk.webtest.json.models.InternalServiceDeskDTO;
import com.atlassian.servicedesk.webtest.json.models.PagedDTO;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

import io.atlassian.fugue.Either;

import javax.ws.rs.core.UriBuilder;

public class InternalServiceDeskClient extends RestClient
{

    public InternalServiceDeskClient(final JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), "/rest/servicedesk/1/servicedeskinternal");
    }

    public Either<ClientResponse, PagedDTO<InternalServiceDeskDTO>> getServiceDesksByProjectAdmin(final Integer start, final Integer limit)
    {
        UriBuilder address = UriBuilder.fromPath("/filtered-by-admin");
        // A null start or limit leaves that parameter out; start 0 and limit 50 give
        // /filtered-by-admin?start=0&limit=50.
        if (start != null)
        {
            address.queryParam("start", start);
        }
        if (limit != null)
        {
            address.queryParam("limit", limit);
        }
        // The anonymous GenericType subclass keeps the full PagedDTO<InternalServiceDeskDTO> type
        // at runtime so the generic body can be decoded.
        return getJSON(address.build().toString(), new GenericType<PagedDTO<InternalServiceDeskDTO>>() {});
    }
}
