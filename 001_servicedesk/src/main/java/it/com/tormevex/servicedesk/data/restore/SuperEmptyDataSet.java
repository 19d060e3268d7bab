/*
 * Describes the super_empty.zip archive as a restorable data set and reports JIRA 7.2 as its
 * version, shared through a static INSTANCE.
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
        return new SoftwareVersion(7, 2);
    }
}
