package it.com.tormevex.servicedesk.startup;

import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

/**
 * Restores a whole data set from the test resources into the server under test, through the test kit's data import.
 */
public class FullDataRestore {
    private final Backdoor backdoor;

    public FullDataRestore(JIRAEnvironmentData environmentData) {
        this.backdoor = new Backdoor(environmentData);
    }

    public void restoreDataFromResource(String resourceName, String license) {
        backdoor.restoreDataFromResource(resourceName, license);
    }
}
