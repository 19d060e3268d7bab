/*
 * Singleton data set that names the test archive to restore and the JIRA version it targets, and
 * exposes the project key and service desk id that tests use to reach its project.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class EnabledKudosProjectDataSet extends AbstractDataSet
{
    public static EnabledKudosProjectDataSet INSTANCE = new EnabledKudosProjectDataSet();

    public static final String KUDOS_PROJECT_KEY = "KUDOS";
    public static final int KUDOS_SERVICEDESK_ID = 1;

    private EnabledKudosProjectDataSet()
    {}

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
