/*
 * Checks the backdoor clients and the RestClient against a WireMock server bound to loopback. Each
 * test stubs the paths it needs, calls a client, and then verifies the request WireMock received:
 * its path, query credentials, headers and body. The clients reach the server either through
 * jira.host and jira.port settings or through a base URL with the /jira context path.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.fugue.Either;
import com.atlassian.fugue.Option;
import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;
import com.github.tomakehurst.wiremock.junit.WireMockRule;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.*;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.options;
import static org.junit.Assert.*;

/** The backdoor clients and the suite's Jersey RestClient against a loopback WireMock server. */
public class RestClientTest
{
    /**
     * A free port per test, read back through server.port(), so nothing depends on a fixed port.
     */
    @Rule
    public WireMockRule server = new WireMockRule(options().dynamicPort().bindAddress("127.0.0.1"));

    private RestClient client()
    {
        // Requests go to /jira/rest/x/1 followed by the path given to each call.
        return new RestClient("http://127.0.0.1:" + server.port() + "/jira", "/rest/x/1");
    }

    @Test
    public void aBackdoorClientAsksItsResourceAsTheUserAndReadsTheAnswerAnErrorReadsAsFalse()
    {
        Properties settings = new Properties();
        settings.setProperty("jira.host", "127.0.0.1");
        settings.setProperty("jira.port", String.valueOf(server.port()));
        // The backdoor client builds its URL from jira.host and jira.port; the second argument is
        // left null.
        ServiceDeskBackdoorClient backdoor = new ServiceDeskBackdoorClient(new LocalTestEnvironmentData(settings, null));
        stubFor(get(urlPathEqualTo("/jira/rest/backdoor/1/servicedesk/accessible/SD")).willReturn(ok("true")));
        // This error answer has the body true, so reading it as false shows that the status
        // decides, not the body.
        stubFor(get(urlPathEqualTo("/jira/rest/backdoor/1/servicedesk/accessible/DOWN")).willReturn(serverError().withBody("true")));

        backdoor.asAdmin();
        assertTrue(backdoor.isServiceDeskAccessible("SD"));
        assertFalse(backdoor.isServiceDeskAccessible("DOWN"));
        // asAdmin sends the credentials as the os_username and os_password query parameters, both
        // admin.
        verify(getRequestedFor(urlPathEqualTo("/jira/rest/backdoor/1/servicedesk/accessible/SD"))
                .withQueryParam("os_username", equalTo("admin")).withQueryParam("os_password", equalTo("admin")));
    }

    @Test
    public void theRequestJoinsThePathAndCarriesTheCredentialsAndTheEntityAsJson()
    {
        stubFor(any(anyUrl()).willReturn(okJson("{}")));
        RestClient client = client();

        // With no password, the username is also sent as the password. The percent sign must
        // arrive unchanged, so the client has to escape it rather than send it raw.
        client.as("us%41er", Option.none()).getString("a");
        // The leading slash of /b still joins to /jira/rest/x/1/b, and the map is sent as the JSON
        // body {"k":1}.
        client.as("u", Option.some("p")).putJSON("/b", Collections.singletonMap("k", 1), String.class);
        client.asAnonymous().getString("c");

        verify(getRequestedFor(urlPathEqualTo("/jira/rest/x/1/a"))
                .withQueryParam("os_authType", equalTo("basic"))
                .withQueryParam("os_username", equalTo("us%41er")).withQueryParam("os_password", equalTo("us%41er")));
        verify(putRequestedFor(urlPathEqualTo("/jira/rest/x/1/b")).withQueryParam("os_password", equalTo("p"))
                .withHeader("Content-Type", containing("application/json")).withRequestBody(equalToJson("{\"k\":1}")));
        // urlEqualTo matches the whole URL including its query, so an anonymous request carries no
        // credential parameters at all.
        verify(getRequestedFor(urlEqualTo("/jira/rest/x/1/c")));
    }

    @Test
    public void deactivatingACustomerPortalTransitionPutsToItsOwnEndpoint()
    {
        Properties settings = new Properties();
        settings.setProperty("jira.host", "127.0.0.1");
        settings.setProperty("jira.port", String.valueOf(server.port()));
        stubFor(put(urlPathEqualTo("/jira/rest/backdoor/1/customer/transition/deactivate")).willReturn(ok()));

        // The workflow name, with its space, and the transition id go as query parameters, along
        // with view=true.
        new CustomerPortalTransitionBackdoorClient(new LocalTestEnvironmentData(settings, null)).deactivateWithScreen("My Flow", 11);

        verify(putRequestedFor(urlPathEqualTo("/jira/rest/backdoor/1/customer/transition/deactivate"))
                .withQueryParam("workflowName", equalTo("My Flow")).withQueryParam("transitionId", equalTo("11"))
                .withQueryParam("view", equalTo("true")));
    }

    @Test
    public void anAnswerIsReadIntoTheTypeAndAnErrorComesBackAsLeftOrIsThrownWhereNoAnswerIsRead()
    {
        stubFor(get("/jira/rest/x/1/found").willReturn(okJson("{\"k\":\"v\"}")));
        stubFor(get("/jira/rest/x/1/count").willReturn(okJson("not a number")));
        stubFor(any(urlPathMatching("/jira/rest/x/1/missing")).willReturn(notFound()));
        RestClient client = client();

        // A 2xx answer is read into the given type as the right side of the Either.
        assertEquals(Collections.singletonMap("k", "v"), client.getJSON("found", Map.class).right().get());
        Either<ClientResponse, Map> missing = client.getJSON("missing", Map.class);
        // getJSON does not throw on a 404; it returns the raw response as the left side.
        assertEquals(404, missing.left().get().getStatus());
        // getLong reads the body as a number, so a non-numeric body throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> client.getLong("count"));
        // A call that reads no answer has no Either to return, so the 404 comes out as a
        // UniformInterfaceException that holds the response.
        UniformInterfaceException thrown = assertThrows(UniformInterfaceException.class,
                () -> client.postJSONNoResponse("missing", Collections.emptyMap()));
        assertEquals(404, thrown.getResponse().getStatus());
    }
}
