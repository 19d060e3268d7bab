// Product test framework (own code): body of an admin request rebuilding the canned-response index.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses;

/**
 * Immutable body of the reindex-all admin request: the three values are fixed at construction and
 * read only through the getters.
 */
public class CannedResponseAdminReindexAllRequest {
    private final String reindexType;
    private final boolean optimize;
    private final boolean clusterTask;

    /**
     * Leaves clusterTask false and otherwise hands both values to the three-argument constructor
     * unchanged.
     */
    public CannedResponseAdminReindexAllRequest(String reindexType, boolean optimize) {
        this(reindexType, optimize, false);
    }

    public CannedResponseAdminReindexAllRequest(String reindexType, boolean optimize, boolean clusterTask) {
        // reindexType is stored as given, with no check of its value and no null check.
        this.reindexType = reindexType;
        this.optimize = optimize;
        this.clusterTask = clusterTask;
    }

    public String getReindexType() { return reindexType; }
    public boolean isOptimize() { return optimize; }
    public boolean isClusterTask() { return clusterTask; }
}
