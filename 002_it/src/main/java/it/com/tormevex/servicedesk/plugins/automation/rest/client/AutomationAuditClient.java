// Own client: the automation audit log of rule executions; callers only build it on their RestClient.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

public class AutomationAuditClient {
    private final RestClient restClient;

    public AutomationAuditClient(RestClient restClient) {
        this.restClient = restClient;
    }
}
