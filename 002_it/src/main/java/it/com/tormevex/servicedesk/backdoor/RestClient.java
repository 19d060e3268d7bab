/*
 * Wraps a Jersey HTTP client for sending JSON requests to one REST path on a server, either
 * anonymously or as a chosen user. Every request method first builds its target through
 * resource(), which joins the base URL, the REST path and the relative path, and adds login query
 * parameters when a user is set. The user chosen by as() or one of its shortcuts is stored on the
 * instance and applies to every later request until another user is set. Most request methods
 * return an Either: the decoded body on the right, or the ClientResponse on the left when Jersey
 * raises UniformInterfaceException.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.pocketknife.api.commons.result.ServiceResult;
import com.atlassian.pocketknife.api.commons.result.Unit;
import com.atlassian.servicedesk.test.data.model.User;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.client.apache.ApacheHttpClient;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient
{

    private static final Logger log = LoggerFactory.getLogger(RestClient.class);

    private final Client client;
    /**
     * Joined with restPath and the relative path in resource(); it can only be set in the
     * constructor.
     */
    private String baseUrl;
    /**
     * Can be changed after construction through setRestPath, which affects only requests built
     * afterwards.
     */
    private String restPath;

    /**
     * Shared login state read by resource() on every request; none means no login parameters are
     * sent.
     */
    private Option<String> asUser = Option.none();
    /**
     * When none, resource() falls back to the username as the password.
     */
    private Option<String> withPassword = Option.none();

    private final ObjectMapper objectMapper = new ObjectMapper();



    /**
     * Configures Jersey once so that every request made through this instance can read and write
     * JSON with Jackson.
     */
    public RestClient(String baseUrl, String restPath)
    {
        this.baseUrl = baseUrl;
        this.restPath = restPath;

        ClientConfig config = new DefaultClientConfig();

        // Ensure we don't need to annotate POJOs with @XmlRootElement
        config.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
        // Registers Jackson as the JSON reader and writer, so request objects and response types
        // are mapped to and from JSON bodies.
        config.getClasses().add(JacksonJsonProvider.class);

        client = ApacheHttpClient.create(config);
    }

    /**
     * Adds a leading slash if the path has none, so "items" and "/items" give the same URL, e.g.
     * baseUrl "B", restPath "/r" and "items" give "B/r/items".
     */
    public WebResource resource(String urlPath)
    {
        urlPath = urlPath.startsWith("/") ? urlPath : "/" + urlPath;
        WebResource resource = client.resource(baseUrl + restPath + urlPath);
        // Logs in through query parameters on each request rather than through a header; the name
        // and password go through urlEncode before they are added.
        if (asUser.isDefined())
        {
            // Example: as("bob", Option.none()) sends os_username=bob and os_password=bob, because
            // the password falls back to the username.
            resource = resource
                .queryParam("os_authType", "basic")
                .queryParam("os_username", urlEncode(asUser.get()))
                .queryParam("os_password", urlEncode(withPassword.getOrElse(asUser.get())));
        }
        return resource;
    }

    /**
     * Returns the raw response body without parsing it, even though JSON is requested.
     */
    public Either<ClientResponse, String> getString(String urlPath)
    {
        WebResource resource = resource(urlPath);
        try
        {
            return Either.right(resource.accept(MediaType.APPLICATION_JSON_TYPE).get(String.class));
        } catch (UniformInterfaceException e)
        {
            log.debug("Error when GETing a String from '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    public Either<ClientResponse, Boolean> getBoolean(String urlPath)
    {
        WebResource resource = resource(urlPath);
        try
        {
            String result = resource.accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other body,
            // including "1", gives false.
            return Either.right(Boolean.parseBoolean(result));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when GETing a Boolean from '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    public Either<ClientResponse, Long> getLong(String urlPath)
    {
        WebResource resource = resource(urlPath);
        try
        {
            String result = resource.accept(MediaType.APPLICATION_JSON_TYPE).get(String.class);
            // Long.parseLong throws NumberFormatException for a body that is not a bare integer,
            // and that exception is not caught here.
            return Either.right(Long.parseLong(result));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when GETing a Boolean from '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    /**
     * The response is decoded into the given class by the registered JSON provider.
     */
    public <T> Either<ClientResponse, T> getJSON(String urlPath, Class<T> responseType)
    {
        WebResource resource = resource(urlPath);
        try
        {
            return Either.right(resource.accept(MediaType.APPLICATION_JSON_TYPE).get(responseType));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when GETing JSON from '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    /**
     * Takes a GenericType so that parameterised results such as lists keep their element type when
     * decoded.
     */
    public <T> Either<ClientResponse, T> getJSON(String urlPath, GenericType<T> type)
    {
        WebResource resource = resource(urlPath);
        try
        {
            return Either.right((resource.accept(MediaType.APPLICATION_JSON_TYPE).get(type)));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when GETing JSON from '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    /**
     * Nothing is caught here, so any exception from the POST goes to the caller, and the response
     * body is ignored.
     */
    public void postJSONNoResponse(String urlPath, Object requestEntity)
    {
        WebResource resource = resource(urlPath);
            resource.type(MediaType.APPLICATION_JSON_TYPE).post(requestEntity);
    }

    public void postJSONNoContentNoResponse(String urlPath)
    {
        WebResource resource = resource(urlPath);
        // Posts an empty string as the body while still declaring the JSON content type.
        resource.type(MediaType.APPLICATION_JSON_TYPE).post("");
    }

    /**
     * Like postJSONNoContentNoResponse, but an error status comes back as a Left instead of an
     * exception.
     */
    public Either<ClientResponse, Unit> postJSONNoContent(String urlPath)
    {
        WebResource resource = resource(urlPath);
        try
        {
            resource.type(MediaType.APPLICATION_JSON_TYPE).post("");
            return ServiceResult.ok();
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when POSTing JSON to '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    public <T> Either<ClientResponse, T> postJSON(String urlPath, Object requestEntity, Class<T> responseType)
    {
        WebResource resource = resource(urlPath);
        try
        {
            // The request object is handed to Jersey, which serialises it through the registered
            // JSON provider.
            return Either.right((resource.accept(MediaType.APPLICATION_JSON_TYPE)
                    .entity(requestEntity, MediaType.APPLICATION_JSON_TYPE).post(responseType)));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when POSTing JSON to '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    public <T> Either<ClientResponse, T> putJSON(String urlPath, Object requestEntity, Class<T> responseType)
    {
        WebResource resource = resource(urlPath);
        try
        {
            // Unlike postJSON, the entity is turned into a JSON string with this class's own
            // ObjectMapper before it is sent.
            String requestInJson = getJsonValue(requestEntity);
            return Either.right((resource.accept(MediaType.APPLICATION_JSON_TYPE)
                    .entity(requestInJson, MediaType.APPLICATION_JSON_TYPE).put(responseType)));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when PUTing JSON to '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    public Either<ClientResponse, Unit> deleteWithNoContent(String urlPath)
    {
        WebResource resource = resource(urlPath);
        try
        {
            // No response body is read; reaching the next line means Jersey raised no error for
            // the DELETE.
            resource.type(MediaType.APPLICATION_JSON_TYPE).delete();
            return ServiceResult.ok();
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when DELing to '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    public <T> Either<ClientResponse, T> deleteJSON(String urlPath, Class<T> responseType)
    {
        WebResource resource = resource(urlPath);
        try
        {
            return Either.right(resource.accept(MediaType.APPLICATION_JSON_TYPE).delete(responseType));
        }
        catch (UniformInterfaceException e)
        {
            log.debug("Error when DELing JSON to '" + urlPath + "'", e);
            return Either.left(e.getResponse());
        }
    }

    /**
     * Sets the login for every later request and returns this same instance so calls can be
     * chained, e.g. client.as(name, pw).getString(path).
     */
    public RestClient as(String user, Option<String> password)
    {
        // Option.option turns a null user into none, which is how asAnonymous drops the login
        // parameters.
        this.asUser = Option.option(user);
        this.withPassword = password;
        return this;
    }

    private String getJsonValue(Object obj)
    {
        try
        {
            // On an IOException the error is logged and an empty string is returned in place of
            // the JSON.
            return objectMapper.writeValueAsString(obj);
        }
        catch (IOException e)
        {
            log.error(e.getMessage());
            return "";
        }
    }

    /**
     * Logs in with the test user's username, which resource() also uses as the password.
     */
    public RestClient asUser(User user)
    {
        return as(user.getUsername(), Option.none());
    }

    public RestClient asAdmin()
    {
        return as("admin", Option.none());
    }

    public RestClient asSydadmin()
    {
        return as("sysadmin", Option.none());
    }

    public RestClient asPatricia()
    {
        return as("patricia", Option.none());
    }

    public RestClient asAshton()
    {
        return as("ashton", Option.none());
    }

    public RestClient asWaldo()
    {
        return as("waldo", Option.none());
    }

    public RestClient asRonald()
    {
        return as("ronald", Option.none());
    }

    /**
     * Passes null, which as() stores as none, so requests carry no login parameters.
     */
    public RestClient asAnonymous()
    {
        return as(null, Option.none());
    }

    public RestClient asAgent()
    {
        return as("agent", Option.none());
    }

    public RestClient asCollaborator()
    {
        return as("collaborator", Option.none());
    }

    public RestClient asExternalCustomer()
    {
        return as("external-customer", Option.none());
    }

    public RestClient asJiraUser()
    {
        return as("jira-user", Option.none());
    }

    public RestClient asJiraAdmin()
    {
        return as("jira-admin", Option.none());
    }

    // Escapes only '%' signs so they survive being decoded once more
    private String urlEncode(String url)
    {
        return StringUtils.replace(url, "%", "%25");
    }

    /**
     * The filter is added to the shared client, so it applies to every later request from this
     * instance.
     */
    public void addFilter(ClientFilter clientFilter)
    {
        client.addFilter(clientFilter);
    }

    /**
     * Changes only the path segment between the base URL and the relative path of later requests.
     */
    public void setRestPath(String restPath)
    {
        this.restPath = restPath;
    }
}
