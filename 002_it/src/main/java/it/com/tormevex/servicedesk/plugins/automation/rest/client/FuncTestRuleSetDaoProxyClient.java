// Own client: the backdoor proxy to the stored rule sets; callers only build it on their RestClient.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

public class FuncTestRuleSetDaoProxyClient {
    public FuncTestRuleSetDaoProxyClient(RestClient restClient) {
    }
}
