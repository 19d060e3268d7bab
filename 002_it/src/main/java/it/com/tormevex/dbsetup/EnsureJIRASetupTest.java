/*
 * Checks that the Jira instance under test has its data set up, running the setup wizard when it
 * is not, so later browser tests start from a set-up instance; the injected backdoor reports the
 * state and the injected setup helper performs it.
 */
package it.com.tormevex.dbsetup;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.config.SimpleJiraSetup;
import com.atlassian.jira.testkit.client.Backdoor;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.annotation.WindowSize;
import com.atlassian.webdriver.testing.runner.ProductContextRunner;
import com.google.inject.Inject;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@TestedProductClass(JiraTestedProduct.class)
@RunWith (ProductContextRunner.class)
@WindowSize (width = 1024, height = 1000)
public class EnsureJIRASetupTest
{
    @Inject
    private SimpleJiraSetup simpleJiraSetup;

    @Inject
    private Backdoor backdoor;

    // The timeout is in milliseconds, so 1200000 allows twenty minutes for repeated setup runs.
    @Test (timeout = 1200000)
    public void dummyTestToRestoreData()
    {
        int retry = 0;
        boolean isSetup = backdoor.dataImport().isSetUp();
        // The post-increment tests the old value, so performSetUp runs at most three times: retry
        // goes 1, 2, 3, and the check 3 < 3 then ends the loop.
        while (!isSetup && retry++ < 3)
        {
            // Only attempts after the first are logged.
            if (retry > 1) {
                System.out.println("Trying to setup database for try number " + retry);
            }
            simpleJiraSetup.performSetUp();
            isSetup = backdoor.dataImport().isSetUp();
        }
        Assert.assertTrue("The JIRA instance is not setup after trying " + retry + " times", isSetup);
    }
}
