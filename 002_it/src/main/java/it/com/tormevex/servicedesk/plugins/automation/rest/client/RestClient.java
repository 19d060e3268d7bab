// Own client: the project's backdoor RestClient for the automation REST roots, taking either fugue Option for the password.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

public class RestClient extends it.com.tormevex.servicedesk.backdoor.RestClient {

    public RestClient(String baseUrl, String restPath) {
        super(baseUrl, restPath);
    }

    @Override
    public RestClient as(String user, com.atlassian.fugue.Option<String> password) {
        super.as(user, password);
        return this;
    }

    public RestClient as(String user, io.atlassian.fugue.Option<String> password) {
        return as(user, com.atlassian.fugue.Option.option(password.getOrNull()));
    }

    @Override
    public RestClient asAdmin() {
        return as("admin", com.atlassian.fugue.Option.none());
    }

    @Override
    public RestClient asAnonymous() {
        return as(null, com.atlassian.fugue.Option.none());
    }
}
