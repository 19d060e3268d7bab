/*
 * Describes the CannedResponseReindexAll.zip archive as a restorable data set and reports JIRA 7.4
 * as its version; callers reach it through the static INSTANCE.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class CannedResponseReindexAllDataSet extends AbstractDataSet
{
    public static CannedResponseReindexAllDataSet INSTANCE = new CannedResponseReindexAllDataSet();

    @Override
    public String dataSetFileName()
    {
        return "CannedResponseReindexAll.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7, 4);
    }
}
