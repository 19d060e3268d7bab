/*
 * Singleton descriptor for a restorable dataset: the backup file name and the JIRA version 6.4 it
 * reports for that data. The private constructor means only this class can create instances.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class ABPLicenseEnabledDataSet extends AbstractDataSet {
    public static ABPLicenseEnabledDataSet INSTANCE = new ABPLicenseEnabledDataSet();

    private ABPLicenseEnabledDataSet() {
    }

    @Override
    public String dataSetFileName() {
        return "sd-abp-license-enabled.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion() {
        return new SoftwareVersion(6, 4);
    }
}
