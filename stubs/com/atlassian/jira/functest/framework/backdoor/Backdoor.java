// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework.backdoor;

import com.atlassian.jira.testkit.client.ApplicationControl;
import com.atlassian.jira.testkit.client.ApplicationRoleControl;
import com.atlassian.jira.testkit.client.PermissionSchemesControl;
import com.atlassian.jira.testkit.client.ProjectControl;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.jira.testkit.client.UserManagerControl;
import com.atlassian.jira.webtests.util.JIRAEnvironmentData;

import javax.inject.Inject;

/** The functional-test backdoor: the test-kit controls, a few more, and the test-kit backdoor itself. */
public class Backdoor extends com.atlassian.jira.testkit.client.Backdoor {
    private final ApplicationRoleControl applicationRoles;
    private final ApplicationControl applicationControl;
    private final UserManagerControl userManager;
    private final WorkflowsControlExt workflow;
    private final CacheCheckControl cacheCheck;
    private final SearchersClient searchersClient;

    @Inject
    public Backdoor(JIRAEnvironmentData environmentData) {
        super(environmentData);
        this.applicationRoles = new ApplicationRoleControl(environmentData);
        this.applicationControl = new ApplicationControl(environmentData);
        this.userManager = new UserManagerControl(environmentData);
        this.workflow = new WorkflowsControlExt(environmentData);
        this.cacheCheck = new CacheCheckControl(environmentData);
        this.searchersClient = new SearchersClient(environmentData);
    }

    public com.atlassian.jira.testkit.client.Backdoor getTestkit() {
        return this;
    }

    @Override
    public WorkflowsControlExt workflow() {
        return workflow;
    }

    public CacheCheckControl cacheCheck() {
        return cacheCheck;
    }

    public SearchersClient searchersClient() {
        return searchersClient;
    }

    public ApplicationRoleControl applicationRoles2() {
        return applicationRoles;
    }

    public ApplicationControl getApplicationControl() {
        return applicationControl;
    }

    public UserManagerControl userManager() {
        return userManager;
    }

    /** The permission-scheme control that takes permission keys. */
    public PermissionSchemesControl permissionSchemes2() {
        return permissionSchemes();
    }

    public PermissionSchemesControl keyAwarePermissionSchemeControl() {
        return permissionSchemes();
    }

    public ProjectControl project2() {
        return project();
    }

    public ScreensControl screensControl() {
        return screens();
    }
}
