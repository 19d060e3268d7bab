// Product test framework (own code): body of an admin request optimizing the canned-response index.
package com.atlassian.servicedesk.webtest.json.models.cannedresponses;

public class CannedResponseAdminOptimizeRequest {
    private final boolean background;
    private final boolean clusterTask;

    public CannedResponseAdminOptimizeRequest(boolean background) {
        this(background, false);
    }

    public CannedResponseAdminOptimizeRequest(boolean background, boolean clusterTask) {
        this.background = background;
        this.clusterTask = clusterTask;
    }

    public boolean isBackground() { return background; }
    public boolean isClusterTask() { return clusterTask; }
}
