/*
 * Names one zipped data set and the Jira version it declares, 7.4. Both are reachable through a
 * shared static instance.
 */
package it.com.tormevex.servicedesk.data;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

import it.com.tormevex.servicedesk.data.restore.AbstractDataSet;

public class CannedResponseLargeDataSet extends AbstractDataSet {

    public static CannedResponseLargeDataSet INSTANCE = new CannedResponseLargeDataSet();

    @Override
    public String dataSetFileName() {
        return "CannedResponseLargeDataset.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion() {
        // A new version object is built on each call.
        return new SoftwareVersion(7, 4);
    }
}
