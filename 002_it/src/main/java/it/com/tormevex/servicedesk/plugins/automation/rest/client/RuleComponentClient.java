// Own client: the automation rule components (when handlers, if conditions, then actions); callers only build it on their RestClient.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

public class RuleComponentClient {
    public RuleComponentClient(RestClient restClient) {
    }
}
