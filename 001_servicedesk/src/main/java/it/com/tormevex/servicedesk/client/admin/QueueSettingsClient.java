/*
 * Drives the queue admin REST API for tests, setting whether custom queues include an issue count
 * and whether that count is cached, either globally or for one project. Each setter has two forms.
 * The plain one goes through putJsonWithPublicApi, returns the Boolean body and throws on an HTTP
 * error. Its ExpectError twin goes through putJsonWithPublicApiExpectError, returns the error
 * response and throws if the call succeeds. Every request, including the settings read, sends the
 * X-ExperimentalApi opt-in header with JSON content and accept types.
 */
package it.com.tormevex.servicedesk.client.admin;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import io.atlassian.fugue.Either;

import it.com.tormevex.servicedesk.client.admin.response.QueueSettingsResponse;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueSettingsClient extends RestClient
{
    private static final Logger log = LoggerFactory.getLogger(QueueSettingsClient.class);
    private static String REST_PATH = "/rest/servicedeskapi/admin/queues";

    public QueueSettingsClient(JIRAEnvironmentData env)
    {
        super(env.getBaseUrl().toExternalForm(), REST_PATH);
    }

    public Boolean setCustomQueueIncludeCountGlobally(boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApi("/include-count", customQueueIncludeCount);
    }

    public ClientResponse setCustomQueueIncludeCountGloballyExpectError(boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApiExpectError("/include-count", customQueueIncludeCount);
    }

    /**
     * The project key goes straight into the path, so "ABC" gives "/ABC/include-count" under
     * REST_PATH.
     */
    public Boolean setCustomQueueIncludeCountForProject(String projectKey, boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApi("/" + projectKey + "/include-count", customQueueIncludeCount);
    }

    public ClientResponse setCustomQueueIncludeCountForProjectExpectError(String projectKey, boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApiExpectError("/" + projectKey + "/include-count", customQueueIncludeCount);
    }

    /**
     * The parameter keeps the include-count name, but here the value sets the cached-count flag at
     * "/cache-count".
     */
    public Boolean setCustomQueueCachedCountGlobally(boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApi("/cache-count", customQueueIncludeCount);
    }

    public ClientResponse setCustomQueueCachedCountGloballyExpectError(boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApiExpectError("/cache-count", customQueueIncludeCount);
    }

    public Boolean setCustomQueueCachedCountForProject(String projectKey, boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApi("/" + projectKey + "/cache-count", customQueueIncludeCount);
    }

    public ClientResponse setCustomQueueCachedCountForProjectExpectError(String projectKey, boolean customQueueIncludeCount)
    {
        return putJsonWithPublicApiExpectError("/" + projectKey + "/cache-count", customQueueIncludeCount);
    }

    /**
     * Sets four flags in this order: count included globally and for the project, caching off
     * globally and on for the project. Each call uses the throwing variant, so the first HTTP
     * error ends the reset and leaves the later flags unchanged.
     */
    public void resetQueueSettingState(String projectKey)
    {
        setCustomQueueIncludeCountGlobally(true);
        setCustomQueueIncludeCountForProject(projectKey, true);
        setCustomQueueCachedCountGlobally(false);
        setCustomQueueCachedCountForProject(projectKey, true);
    }

    /**
     * Reads the project settings from "/{projectKey}". Jersey reports an error status as
     * UniformInterfaceException, which is logged at debug level and returned as the left side. A
     * decoded QueueSettingsResponse is the right side.
     */
    public Either<ClientResponse, QueueSettingsResponse> getCustomQueueSettingsForProject(String projectKey)
    {
        try
        {
            final WebResource.Builder builder = resource("/" + projectKey)
                    .header("X-ExperimentalApi", "opt-in")
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .accept(MediaType.APPLICATION_JSON_TYPE);
            return Either.right(builder.get(QueueSettingsResponse.class));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when GETing result from '" + projectKey + "' endpoint", e);
            return Either.left(e.getResponse());
        }

    }

    /**
     * Any UniformInterfaceException is rewrapped as a RuntimeException that names the path, so an
     * unexpected error status fails the caller at once.
     */
    private Boolean putJsonWithPublicApi(String urlPath, Boolean customQueueIncludeCount)
    {
        try
        {
            return resource(urlPath)
                    .header("X-ExperimentalApi", "opt-in")
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .entity(getJsonValue(customQueueIncludeCount))
                    .put(Boolean.class);

        }
        catch (UniformInterfaceException e)
        {
            throw new RuntimeException("Error when PUTing JSON to '" + urlPath + "'", e);
        }
    }

    /**
     * The inverse of putJsonWithPublicApi: here an error status is the expected result and success
     * is the failure case.
     */
    private ClientResponse putJsonWithPublicApiExpectError(String urlPath, Boolean customQueueIncludeCount)
    {
        try
        {
            Boolean put = resource(urlPath)
                    .header("X-ExperimentalApi", "opt-in")
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .entity(getJsonValue(customQueueIncludeCount))
                    .put(Boolean.class);
            // This is thrown inside the try but escapes it, because only UniformInterfaceException
            // is caught; the message carries the Boolean that came back.
            throw new RuntimeException("Expected error but received no error, and response : " + put);
        }
        catch (UniformInterfaceException e)
        {
            return e.getResponse();
        }
    }
}
