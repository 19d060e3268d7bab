// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.rest;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

/** A Jersey client that reads and writes JSON with Jackson. */
public final class ConfluenceJacksonClientBuilder {
    private ConfluenceJacksonClientBuilder() {
    }

    public static Client newClient() {
        ClientConfig config = new DefaultClientConfig();
        config.getSingletons().add(new JacksonJsonProvider());
        return Client.create(config);
    }
}
