/*
 * Describes the sd-no-notification-rules-data.zip archive, reported as JIRA 6.4 data, and
 * publishes the project key and usernames that tests use against the restored data.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class NoDefaultNotificationRulesDataSet extends AbstractDataSet
{
    public static NoDefaultNotificationRulesDataSet INSTANCE = new NoDefaultNotificationRulesDataSet();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private NoDefaultNotificationRulesDataSet()
    {
    }

    /**
     * Same key as EnabledKudosProjectDataSet uses, but read from a different archive.
     */
    public final static String PROJECT_KEY = "KUDOS";
    /**
     * Usernames of accounts stored in the archive.
     */
    public final static String ADMIN = "admin";
    public final static String AGENT = "waldo";

    @Override
    public String dataSetFileName()
    {
        return "sd-no-notification-rules-data.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(6, 4);
    }
}
