/*
 * Gets, sets and clears the renaissance migration type through one backdoor resource, using GET,
 * POST and DELETE.
 */
package it.com.tormevex.servicedesk.backdoor;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.servicedesk.webtest.fixtures.RestClient;

public class RenaissanceMigrationTypeClient extends RestClient {

    public RenaissanceMigrationTypeClient(JIRAEnvironmentData env) {
        super(env.getBaseUrl().toExternalForm(), "/rest/backdoor/1");
    }

    public static final String TYPE_TBP = "TBP";
    public static final String TYPE_ABP = "ABP";
    public static final String TYPE_NONE = "none";

    public String getMigrationType() {
        // Returns the response body as text.
        return resource("renaissance/migration/path").get(String.class);
    }

    public void setMigrationType(String migrationType) {
        // The type is added as a path segment, so TYPE_TBP posts to
        // renaissance/migration/path/TBP.
        resource("renaissance/migration/path").path(migrationType).post();
    }

    public void removeMigrationType() {
        resource("renaissance/migration/path").delete();
    }
}
