// Stand-in for the outside library com.atlassian.httpclient: only the members this suite calls, on Apache httpclient 4.
package com.atlassian.httpclient.apache.httpcomponents;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.httpclient.api.Request;
import com.atlassian.httpclient.api.Response;
import com.atlassian.httpclient.api.factory.HttpClientOptions;
import com.atlassian.httpclient.spi.ThreadLocalContextManagers.ThreadLocalContextManager;
import com.atlassian.integrationtesting.ApplicationPropertiesImpl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests asynchronously with Apache httpclient. Relative URIs resolve against the application's base URL;
 * each response is published to the event publisher (the only context manager callers pass, noop(), carries nothing).
 */
public class DefaultHttpClient<C> {
    private final EventPublisher eventPublisher;
    private final ApplicationPropertiesImpl applicationProperties;
    private final CloseableHttpClient client;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * contextManager is ignored here, while the real client uses it to carry the caller's
     * thread-local context onto each request thread.
     */
    public DefaultHttpClient(EventPublisher eventPublisher, ApplicationPropertiesImpl applicationProperties,
                             ThreadLocalContextManager<C> contextManager, HttpClientOptions options) {
        this.eventPublisher = eventPublisher;
        this.applicationProperties = applicationProperties;
        RequestConfig config = RequestConfig.custom()
                .setSocketTimeout((int) options.getSocketTimeoutMillis())
                .setConnectTimeout((int) options.getConnectionTimeoutMillis())
                .build();
        this.client = HttpClients.custom().setDefaultRequestConfig(config).build();
    }

    public Request newRequest(String uri) {
        URI resolved = URI.create(applicationProperties.getBaseUrl() + "/").resolve(uri);
        return new Request(resolved) {
            @Override
            protected Future<Response> execute(String method) { return send(this, method); }
        };
    }

    private Future<Response> send(Request request, String method) {
        // A blocking Apache client runs on a cached thread pool, where the real client uses the
        // asynchronous Apache client.
        return CompletableFuture.supplyAsync(() -> {
            try {
                RequestBuilder builder = RequestBuilder.create(method).setUri(request.getUri());
                request.getHeaders().forEach(builder::addHeader);
                if (request.getEntity() != null) {
                    ContentType type = request.getContentType() == null ? ContentType.TEXT_PLAIN
                            : ContentType.create(request.getContentType(), StandardCharsets.UTF_8);
                    builder.setEntity(new StringEntity(request.getEntity(), type));
                }
                try (CloseableHttpResponse httpResponse = client.execute(builder.build())) {
                    HttpEntity entity = httpResponse.getEntity();
                    Response response = new Response(httpResponse.getStatusLine().getStatusCode(),
                            entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8));
                    // The Response itself is published, whereas the real client publishes a
                    // request-completed event, or a failed event that this stub never sends.
                    eventPublisher.publish(response);
                    return response;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, executor);
    }

    /** Closes the connections and stops the request threads. */
    public void destroy() throws IOException {
        executor.shutdownNow();
        client.close();
    }
}
