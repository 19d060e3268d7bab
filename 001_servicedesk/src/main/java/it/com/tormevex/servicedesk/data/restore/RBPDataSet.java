/*
 * Describes the sd-rbp-jira7.zip archive, reported as JIRA 7.0 data, and publishes the usernames,
 * project keys, portal, screen and request type ids, and summary prefixes that tests read to find
 * entities in the restored data. All values are constants, and INSTANCE is the only object,
 * because the constructor is private.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class RBPDataSet extends AbstractDataSet
{
    /**
     * Archive name kept as a constant and returned by dataSetFileName.
     */
    private final static String RBP_DATA_SET = "sd-rbp-jira7.zip";
    public static final RBPDataSet INSTANCE = new RBPDataSet();

    /**
     * Usernames of the accounts stored in the archive.
     */
    public static final String ADMIN = "admin";
    public static final String CUSTOMER = "customer";
    public static final String AGENT = "agent";
    public static final String POWERAD = "powerad";

    /**
     * Ids belonging to the project with key SD; tests must keep them in step with the archive
     * contents.
     */
    public static final int SIMPLEDESK_PORTAL_ID = 15;
    public static final String SIMPLEDESK_PROJECT_KEY  = "SD";
    public static final int SIMPLEDESK_SCREEN_ID  = 10604;
    public static final int SIMPLEDESK_IT_HELP_REQUEST_TYPE_ID  = 62;
    public static final int SIMPLEDESK_NEW_ACCOUNT_REQUEST_TYPE_ID  = 63;

    /**
     * Ids belonging to the project with key ALLFIELDS.
     */
    public static final int ALLFIELD_PORTAL_ID = 18;
    public static final String ALLFIELD_PROJECT_KEY  = "ALLFIELDS";
    public static final int ALLFIELD_REPORT_A_SYSTEM_PROBLEM_REQUEST_TYPE_ID = 80;
    public static final int ALLFIELD_SCREEN_ID  = 10800;

    /**
     * Text that summaries of requests for each request type start with.
     */
    public static final String IT_HELP_SUMMARY_PREFIX = "help summary ";
    public static final String NEW_ACCOUNT_SUMMARY_PREFIX = "new account ";
    public static final String REPORT_A_PROBLEM_SUMMARY_PREFIX = "report a problem";
    /**
     * Held as a String rather than an int, unlike the numeric ids above.
     */
    public static final String COMPONENTS_CF_VALUE = "10414";

    private RBPDataSet()
    {

    }

    @Override
    public String dataSetFileName()
    {
        return RBP_DATA_SET;
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7, 0);
    }

}
