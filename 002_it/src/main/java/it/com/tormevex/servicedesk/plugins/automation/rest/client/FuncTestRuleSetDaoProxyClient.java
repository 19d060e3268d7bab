// Own client: the backdoor proxy to the stored rule sets; callers only build it on their RestClient.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

public class FuncTestRuleSetDaoProxyClient {
    private final RestClient restClient;

    public FuncTestRuleSetDaoProxyClient(RestClient restClient) {
        this.restClient = restClient;
    }
}
