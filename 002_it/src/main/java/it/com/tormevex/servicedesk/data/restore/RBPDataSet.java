/*
 * Singleton data set that names its archive and target JIRA version, and gathers the fixed user
 * names, keys and ids that tests use to address the archive's portals, screens and request types.
 * The private constructor leaves INSTANCE as the only instance.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class RBPDataSet extends AbstractDataSet
{
    /**
     * Returned by dataSetFileName.
     */
    private static final String RBP_DATA_SET = "sd-rbp-jira7.zip";

    public static final RBPDataSet INSTANCE = new RBPDataSet();

    /**
     * User names of the accounts that tests sign in as.
     */
    public static final String ADMIN = "admin";
    public static final String CUSTOMER = "customer";
    public static final String AGENT = "agent";
    public static final String POWERAD = "powerad";

    /**
     * Portal, project, screen and request type identifiers for the SD project.
     */
    public static final int SIMPLEDESK_PORTAL_ID = 15;
    public static final String SIMPLEDESK_PROJECT_KEY = "SD";
    public static final int SIMPLEDESK_SCREEN_ID = 10604;
    public static final int SIMPLEDESK_IT_HELP_REQUEST_TYPE_ID = 62;
    public static final int SIMPLEDESK_NEW_ACCOUNT_REQUEST_TYPE_ID = 63;

    /**
     * The same kinds of identifiers for the ALLFIELDS project.
     */
    public static final int ALLFIELD_PORTAL_ID = 18;
    public static final String ALLFIELD_PROJECT_KEY = "ALLFIELDS";
    public static final int ALLFIELD_REPORT_A_SYSTEM_PROBLEM_REQUEST_TYPE_ID = 80;
    public static final int ALLFIELD_SCREEN_ID = 10800;
    /**
     * Prefixes for summaries of requests of each type.
     */
    public static final String IT_HELP_SUMMARY_PREFIX = "help summary ";
    public static final String NEW_ACCOUNT_SUMMARY_PREFIX = "new account ";
    public static final String REPORT_A_PROBLEM_SUMMARY_PREFIX = "report a problem";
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
        // Major 7, minor 0.
        return new SoftwareVersion(7,0);
    }
}
