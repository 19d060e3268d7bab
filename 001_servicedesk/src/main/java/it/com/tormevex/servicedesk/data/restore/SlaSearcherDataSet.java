/*
 * Describes the sd-sla-searcher-data.zip archive, reported as JIRA 7.3 data, and publishes the ids
 * that tests need to address its three projects and two usernames. Each SlaDatasetProject constant
 * bundles one project's key, project id, service desk id, two request type ids and a time metric
 * id, so a test picks a project once and reads every related id from it. The constructor is
 * private, so INSTANCE is the only object.
 */
package it.com.tormevex.servicedesk.data.restore;

import com.atlassian.pocketknife.api.version.SoftwareVersion;

public class SlaSearcherDataSet extends AbstractDataSet
{
    public static SlaSearcherDataSet INSTANCE = new SlaSearcherDataSet();

    /**
     * Each constant is one project in the archive. The values must match the restored data, since
     * tests read ids from here instead of looking them up.
     */
    public enum SlaDatasetProject
    {
        /**
         * Arguments follow the constructor order: key, project id, service desk id, detailed
         * request type, quick request type, time metric. DOG, for example, is project 10101,
         * service desk 2, request types 3 and 4, and metric 2. In all three rows the service desk
         * id equals the metric id, and DOG and PIG have the lower request type id as the detailed
         * one.
         */
        DOG("DOG", 10101L, 2L, 3L, 4L, 2L),
        COW("COW", 10100L, 1L, 1L, 2L, 1L),
        PIG("PIG", 10000L, 3L,5L, 6L,3L);

        private final String projectKey;
        private final long projectId;
        private final long serviceDeskId;
        private final long detailedRequestTypeId;
        private final long quickRequestTypeId;
        private final long timeToResolutionTimeMetricId;

        SlaDatasetProject(String projectKey, long projectId, long serviceDeskId, long detailedRequestTypeId, long quickRequestTypeId, long timeToResolutionTimeMetricId)
        {
            this.projectKey = projectKey;
            this.projectId = projectId;
            this.serviceDeskId = serviceDeskId;
            this.detailedRequestTypeId = detailedRequestTypeId;
            this.quickRequestTypeId = quickRequestTypeId;
            this.timeToResolutionTimeMetricId = timeToResolutionTimeMetricId;
        }

        public String getProjectKey()
        {
            return projectKey;
        }

        public long getProjectId()
        {
            return projectId;
        }

        public long getServiceDeskId()
        {
            return serviceDeskId;
        }

        public long getDetailedRequestTypeId()
        {
            return detailedRequestTypeId;
        }

        public long getQuickRequestTypeId()
        {
            return quickRequestTypeId;
        }

        public long getTimeToResolutionTimeMetricId()
        {
            return timeToResolutionTimeMetricId;
        }
    }

    /**
     * Usernames of accounts stored in the archive.
     */
    public static String BOB = "bob";
    public static String CARRIE = "carrie";

    private SlaSearcherDataSet()
    {
    }

    @Override
    public String dataSetFileName()
    {
        return "sd-sla-searcher-data.zip";
    }

    @Override
    public SoftwareVersion dataSetJIRAVersion()
    {
        return new SoftwareVersion(7, 3);
    }
}
