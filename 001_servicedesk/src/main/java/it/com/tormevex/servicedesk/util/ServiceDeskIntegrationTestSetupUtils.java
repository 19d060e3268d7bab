/*
 * Static shortcuts to the shared test environment data, the base URL and a backdoor client built
 * from that environment.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;
import com.atlassian.servicedesk.test.utils.EnvironmentDataFactory;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

public final class ServiceDeskIntegrationTestSetupUtils {

    public static LocalTestEnvironmentData getEnvironmentData() {
        return EnvironmentDataFactory.getEnvironmentData();
    }

    public static String getBaseUrl() {
        return EnvironmentDataFactory.getBaseUrl();
    }

    public static ServiceDeskBackdoor createBackdoor() {
        // A new backdoor instance is built on every call.
        return new ServiceDeskBackdoor(getEnvironmentData());
    }
}
