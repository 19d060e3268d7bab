/*
 * Replaces a cloud instance's license by sending the license text in an HTTP PUT to the instance's
 * license REST resource, with basic authentication. Each call builds its own HTTP client with long
 * timeouts and destroys it in a finally block. The nested publisher does nothing and only fills
 * the client's constructor argument. Sysadmin credentials come from system properties, with
 * defaults when they are unset.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.httpclient.apache.httpcomponents.DefaultHttpClient;
import com.atlassian.httpclient.api.Request;
import com.atlassian.httpclient.api.Response;
import com.atlassian.httpclient.api.factory.HttpClientOptions;
import com.atlassian.httpclient.spi.ThreadLocalContextManagers;
import com.atlassian.integrationtesting.ApplicationPropertiesImpl;
import com.atlassian.jira.functest.framework.upm.DefaultCredentials;

import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

public final class CloudEnvironmentTestUtils
{
    public static void updateOndemandLicense(String baseUrl, final String license) throws Exception
    {
            // The client is created before the try block so that the finally block can destroy it
            // even when the request or the status check throws.
            DefaultHttpClient<Void> httpClient = createDefaultHttpClient(baseUrl);
        try
        {
            // Builds a Basic Authorization header from the credentials, encoded as UTF-8; the
            // false argument marks it as a server header, not a proxy header.
            final Header authenticateHeader = BasicScheme.authenticate(getDefaultSysAdminCredentials(), "UTF-8", false);
            final Request request = httpClient.newRequest(baseUrl + "/rest/ondemand/license/latest/license");
            request.setEntity(license).setContentType("text/plain").setHeader(authenticateHeader.getName(), authenticateHeader.getValue());

            // put() returns a promise, and get() blocks until the response arrives or rethrows the
            // failure.
            final Response r = request.put().get();
            // Only 200 counts as success, so any other status, even another 2xx, raises an
            // exception that carries the URI, status and response body.
            if (r.getStatusCode() != javax.ws.rs.core.Response.Status.OK.getStatusCode())
            {
                throw new IllegalStateException("Error updating OD license " + request.getUri() + ", status code =" + r.getStatusCode() + ": " + r.getEntity());
            }
        }
        finally
        {
            httpClient.destroy();
        }
    }

    private static DefaultHttpClient<Void> createDefaultHttpClient(final String baseUrl)
    {
        DefaultHttpClient<Void> httpClient;
        final HttpClientOptions opts = new HttpClientOptions();
        // Socket and connection timeouts are both 120 seconds.
        opts.setSocketTimeout(120, TimeUnit.SECONDS);
        opts.setConnectionTimeout(120, TimeUnit.SECONDS);
        httpClient = new DefaultHttpClient(new VoidEventPublisher(), new ApplicationPropertiesImpl(baseUrl), ThreadLocalContextManagers.noop(), opts);
        return httpClient;
    }


    /**
     * Accepts and discards all events and registrations.
     */
    private static class VoidEventPublisher implements EventPublisher {
        @Override
        public void publish(Object o) {
        }

        @Override
        public void register(Object o) {
        }

        @Override
        public void unregister(Object o) {
        }

        @Override
        public void unregisterAll() {
        }
    };


    private static UsernamePasswordCredentials getDefaultSysAdminCredentials() {
        // The ondemand.username and ondemand.password system properties override the sysadmin
        // defaults.
        final String username = System.getProperty("ondemand.username", "sysadmin");
        final String password = System.getProperty("ondemand.password", "sysadmin");
        return DefaultCredentials.getUsernamePasswordCredentials(username, password);
    }
}
