/*
 * Data set that names the super_empty archive and targets JIRA 7.0, reached through the shared
 * INSTANCE field.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class SuperEmptyDataSet extends AbstractDataSet
{
    public static SuperEmptyDataSet INSTANCE = new SuperEmptyDataSet();

    @Override
    public String dataSetFileName()
    {
        return "super_empty.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7,0);
    }
}
