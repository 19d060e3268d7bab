// Own data set: the approvals searcher data (requests with pending and decided approvals), restored through the data restore rule.
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class ApprovalSearcherDataSet extends AbstractDataSet
{
    public static ApprovalSearcherDataSet INSTANCE = new ApprovalSearcherDataSet();

    @Override
    public String dataSetFileName() { return "approval-searcher-data.zip"; }

    @Override
    public SoftwareVersion dataSetJIRAVersion() { return new SoftwareVersion(7, 3); }
}
