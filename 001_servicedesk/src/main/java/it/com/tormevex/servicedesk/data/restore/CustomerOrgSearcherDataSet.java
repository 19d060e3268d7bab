/*
 * Describes the customerOrg-searcher-data.zip archive as a restorable data set and reports JIRA
 * 7.3 as its version; callers use the static INSTANCE.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class CustomerOrgSearcherDataSet extends AbstractDataSet
{
    public static CustomerOrgSearcherDataSet INSTANCE = new CustomerOrgSearcherDataSet();

    @Override
    public String dataSetFileName()
    {
        return "customerOrg-searcher-data.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7, 3);
    }
}
