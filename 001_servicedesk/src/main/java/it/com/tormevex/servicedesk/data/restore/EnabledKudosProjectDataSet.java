/*
 * Describes the sd-test-data.zip archive, reported as JIRA 6.4 data, and publishes the project key
 * and service desk id that tests expect to find after it is restored.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class EnabledKudosProjectDataSet extends AbstractDataSet
{
    public static EnabledKudosProjectDataSet INSTANCE = new EnabledKudosProjectDataSet();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private EnabledKudosProjectDataSet()
    {
    }

    /**
     * Key and service desk id of the project held in this archive.
     */
    public final static String KUDOS_PROJECT_KEY = "KUDOS";
    public final static int KUDOS_SERVICEDESK_ID = 1;

    @Override
    public String dataSetFileName()
    {
        return "sd-test-data.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(6, 4);
    }
}
