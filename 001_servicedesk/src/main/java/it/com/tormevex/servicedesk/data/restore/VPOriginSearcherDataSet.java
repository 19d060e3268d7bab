/*
 * Describes the vp-origin-searcher-data.zip archive as a restorable data set and reports JIRA 7.3
 * as its version, shared through a static INSTANCE.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class VPOriginSearcherDataSet extends AbstractDataSet
{
    public static VPOriginSearcherDataSet INSTANCE = new VPOriginSearcherDataSet();

    @Override
    public String dataSetFileName() { return "vp-origin-searcher-data.zip"; }

    @Override
    public SoftwareVersion dataSetJIRAVersion() { return new SoftwareVersion(7, 3);}
}
