// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.restclient.Errors;
import com.atlassian.jira.testkit.client.restclient.Response;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import javax.ws.rs.core.MediaType;

/**
 * Base of every REST client: one shared Jersey client speaking JSON through Jackson, basic auth as
 * admin/admin unless told otherwise with loginAs or anonymous.
 */
public abstract class RestApiClient<T extends RestApiClient<T>> {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    private static final Client CLIENT = createClient();

    private final JIRAEnvironmentData environmentData;
    private String username = "admin";
    private String password = "admin";

    protected RestApiClient(JIRAEnvironmentData environmentData) {
        this.environmentData = environmentData;
    }

    private static Client createClient() {
        ClientConfig config = new DefaultClientConfig();
        config.getSingletons().add(new JacksonJsonProvider(MAPPER));
        return Client.create(config);
    }

    @SuppressWarnings("unchecked")
    public T loginAs(String username) {
        return loginAs(username, username);
    }

    @SuppressWarnings("unchecked")
    public T loginAs(String username, String password) {
        this.username = username;
        this.password = password;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T anonymous() {
        this.username = null;
        this.password = null;
        return (T) this;
    }

    protected JIRAEnvironmentData getEnvironmentData() {
        return environmentData;
    }

    /** A resource at the given URL carrying this client's credentials. */
    protected WebResource resourceRoot(String url) {
        WebResource resource = CLIENT.resource(url);
        if (username != null) {
            resource.addFilter(new HTTPBasicAuthFilter(username, password));
        }
        return resource;
    }

    /** The REST API root: {base}/rest/api/2. */
    protected WebResource createResource() {
        return resourceRoot(environmentData.getBaseUrl().toExternalForm()).path("rest").path("api").path("2");
    }

    protected static WebResource.Builder json(WebResource resource) {
        return resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE);
    }

    /** Reads a raw answer: the body as {@code bodyType} on success, the error collection otherwise. */
    protected static <R> Response<R> toResponse(ClientResponse clientResponse, Class<R> bodyType) {
        try {
            int status = clientResponse.getStatus();
            if (status >= 300) {
                Errors errors = null;
                if (clientResponse.hasEntity() && MediaType.APPLICATION_JSON_TYPE.isCompatible(clientResponse.getType())) {
                    errors = clientResponse.getEntity(Errors.class);
                }
                return new Response<>(status, errors);
            }
            R body = bodyType == null || bodyType == Void.class || !clientResponse.hasEntity()
                    ? null : clientResponse.getEntity(bodyType);
            return new Response<>(status, null, body);
        } finally {
            clientResponse.close();
        }
    }
}
