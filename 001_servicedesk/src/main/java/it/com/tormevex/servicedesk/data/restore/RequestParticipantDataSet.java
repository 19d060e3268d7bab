/*
 * Describes the sd-request-participant-searcher-data.zip archive as a restorable data set and
 * reports JIRA 7.3 as its version, via a static INSTANCE.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class RequestParticipantDataSet extends AbstractDataSet
{
    public static RequestParticipantDataSet INSTANCE = new RequestParticipantDataSet();

    @Override
    public String dataSetFileName()
    {
        return "sd-request-participant-searcher-data.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7, 3);
    }
}
