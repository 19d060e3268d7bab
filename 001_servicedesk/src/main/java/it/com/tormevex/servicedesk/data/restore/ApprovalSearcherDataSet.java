// Own data set: the archive the approval searcher tests restore.
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class ApprovalSearcherDataSet extends AbstractDataSet
{
    public static ApprovalSearcherDataSet INSTANCE = new ApprovalSearcherDataSet();

    @Override
    public String dataSetFileName()
    {
        return "approval-searcher-data.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7, 3);
    }
}
