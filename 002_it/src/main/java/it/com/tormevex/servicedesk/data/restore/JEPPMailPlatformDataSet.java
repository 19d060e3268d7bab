/*
 * Singleton descriptor for a restorable dataset: the backup file name and the JIRA version 6.2 it
 * reports for that data. The private constructor means only this class can create instances.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class JEPPMailPlatformDataSet extends AbstractDataSet {
    public static JEPPMailPlatformDataSet INSTANCE = new JEPPMailPlatformDataSet();

    private JEPPMailPlatformDataSet() {
    }

    @Override
    public String dataSetFileName() {
        return "sd-jepp-integration-data.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion() {
        return new SoftwareVersion(6, 2);
    }
}
