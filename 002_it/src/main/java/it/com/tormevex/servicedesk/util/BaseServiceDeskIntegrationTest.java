/*
 * Shared static state for all Service Desk integration tests. The environment data is computed
 * lazily once, and the backdoor and mail support are built from it when the class initialises.
 * Static initialisers run in textual order, so environmentData has to stay declared before
 * backdoor, or environmentData() would dereference a null supplier.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.jira.webtests.util.LocalTestEnvironmentData;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import it.com.tormevex.servicedesk.backdoor.ServiceDeskBackdoor;

import java.util.Optional;
import java.util.Properties;

import org.junit.AfterClass;

/**
* Give all tests access to the same backdoor and environment
*/
public abstract class BaseServiceDeskIntegrationTest {
    /**
     * Suppliers.memoize runs initialiseEnvironmentData on the first get() and returns that same
     * instance on every later call.
     */
    private static Supplier<LocalTestEnvironmentData> environmentData = Suppliers.memoize(BaseServiceDeskIntegrationTest::initialiseEnvironmentData);
    protected static LocalTestEnvironmentData environmentData() { return environmentData.get(); }
    protected static ServiceDeskBackdoor backdoor = new ServiceDeskBackdoor(environmentData());
    protected static MailSupport mailSupport = new MailSupport(backdoor);

    private static final String PropertiesKey = "test.server.properties";
    private static final String ODPropertiesFile = "odtest.properties";

    /**
     * Any value of the system property "test.ondemand", even an empty one, selects properties
     * loaded through PropertiesKey and ODPropertiesFile. Without the property, the default
     * LocalTestEnvironmentData is used.
     */
    private static LocalTestEnvironmentData initialiseEnvironmentData() {
        return (LocalTestEnvironmentData)Optional.ofNullable(System.getProperty("test.ondemand"))
                .map((prop) -> {
                        Properties p = LocalTestEnvironmentData.loadProperties(PropertiesKey, ODPropertiesFile);
                        return new LocalTestEnvironmentData(p, null);
                })
                .orElseGet(() -> {
                    return new LocalTestEnvironmentData();
                });

    }

    /**
     * After each test class, backdoor points to a new instance built on the same memoized
     * environment data. mailSupport keeps the instance it was built with.
     */
    @AfterClass
    public static void resetBackdoor() {
        // Big hack required due to static environment data being used by most webtests
        backdoor = new ServiceDeskBackdoor(environmentData());
    }
}
