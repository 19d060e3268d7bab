/*
 * Describes the sla-request-handling.zip archive as a restorable data set and reports JIRA 7.6 as
 * its version, reached through a static INSTANCE.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class SlaRequestHandlingDataset extends AbstractDataSet
{
    public static SlaRequestHandlingDataset INSTANCE = new SlaRequestHandlingDataset();

    @Override
    public String dataSetFileName()
    {
        return "sla-request-handling.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7, 6);
    }
}
