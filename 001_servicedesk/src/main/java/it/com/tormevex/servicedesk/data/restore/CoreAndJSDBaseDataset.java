/*
 * Describes the core_and_sd.zip archive as a restorable data set and reports JIRA 7.3 as its
 * version, exposed through a static INSTANCE.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class CoreAndJSDBaseDataset extends AbstractDataSet
{
    public static CoreAndJSDBaseDataset INSTANCE = new CoreAndJSDBaseDataset();

    @Override
    public String dataSetFileName()
    {
        return "core_and_sd.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion() { return new SoftwareVersion(7, 3); }
}
