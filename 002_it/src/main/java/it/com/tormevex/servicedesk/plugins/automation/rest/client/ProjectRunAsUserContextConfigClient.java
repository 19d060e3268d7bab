// Own client: a project's run-as user settings for automation rules; callers only build it on their RestClient.
package it.com.tormevex.servicedesk.plugins.automation.rest.client;

public class ProjectRunAsUserContextConfigClient {
    public ProjectRunAsUserContextConfigClient(RestClient restClient) {
    }
}
