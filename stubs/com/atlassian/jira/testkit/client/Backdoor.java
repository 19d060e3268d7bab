// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.restclient.SearchClient;

import javax.inject.Inject;

/** Entry to the server's test controls; each control talks to its own backdoor or REST path. */
public class Backdoor {
    private final DarkFeaturesControl darkFeatures;
    private final ApplicationPropertiesControl applicationProperties;
    private final DataImportControl dataImport;
    private final IssuesControl issues;
    private final UsersAndGroupsControl usersAndGroups;
    private final SystemPropertiesControl systemProperties;
    private final ProjectControl project;
    private final ProjectRoleControl projectRole;
    private final PermissionSchemesControl permissionSchemes;
    private final ScreensControl screens;
    private final SearchClient search;
    private final UserProfileControl userProfile;
    private final GeneralConfigurationControl generalConfiguration;
    private final CustomFieldsControl customFields;
    private final WebSudoControl websudo;
    private final PermissionsControl permissions;
    private final WorkflowsControl workflow;
    private final WorkflowSchemesControl workflowSchemes;
    private final PluginsControl plugins;
    private final FieldConfigurationControl fieldConfiguration;
    private final FlagsControl flags;
    private final MailServersControl mailServers;
    private final ComponentsControl components;
    private final LogControl logControl;

    /**
     * Unlike the test kit's Backdoor, which also hands out controls such as indexing() and
     * issueType(), this stub builds no IndexingControl or IssueTypeControl. Tests that need them
     * must construct them directly from the same environment data.
     */
    @Inject
    public Backdoor(JIRAEnvironmentData environmentData) {
        this.darkFeatures = new DarkFeaturesControl(environmentData);
        this.applicationProperties = new ApplicationPropertiesControl(environmentData);
        this.dataImport = new DataImportControl(environmentData);
        this.issues = new IssuesControl(environmentData);
        this.usersAndGroups = new UsersAndGroupsControl(environmentData);
        this.systemProperties = new SystemPropertiesControl(environmentData);
        this.project = new ProjectControl(environmentData);
        this.projectRole = new ProjectRoleControl(environmentData);
        this.permissionSchemes = new PermissionSchemesControl(environmentData);
        this.screens = new ScreensControl(environmentData);
        this.search = new SearchClient(environmentData);
        this.userProfile = new UserProfileControl(environmentData);
        this.generalConfiguration = new GeneralConfigurationControl(environmentData);
        this.customFields = new CustomFieldsControl(environmentData);
        this.websudo = new WebSudoControl(environmentData);
        this.permissions = new PermissionsControl(environmentData);
        this.workflow = new WorkflowsControl(environmentData);
        this.workflowSchemes = new WorkflowSchemesControl(environmentData);
        this.plugins = new PluginsControl(environmentData);
        this.fieldConfiguration = new FieldConfigurationControl(environmentData);
        this.flags = new FlagsControl(environmentData);
        this.mailServers = new MailServersControl(environmentData);
        this.components = new ComponentsControl(environmentData);
        this.logControl = new LogControl(environmentData);
    }

    public void restoreDataFromResource(String resourceName) {
        restoreDataFromResource(resourceName, null);
    }

    public void restoreDataFromResource(String resourceName, String license) {
        dataImport.restoreData(resourceName, license);
    }

    public DarkFeaturesControl darkFeatures() {
        return darkFeatures;
    }

    public ApplicationPropertiesControl applicationProperties() {
        return applicationProperties;
    }

    public DataImportControl dataImport() {
        return dataImport;
    }

    public IssuesControl issues() {
        return issues;
    }

    public UsersAndGroupsControl usersAndGroups() {
        return usersAndGroups;
    }

    public SystemPropertiesControl systemProperties() {
        return systemProperties;
    }

    public ProjectControl project() {
        return project;
    }

    public ProjectRoleControl projectRole() {
        return projectRole;
    }

    public PermissionSchemesControl permissionSchemes() {
        return permissionSchemes;
    }

    public ScreensControl screens() {
        return screens;
    }

    public SearchClient search() {
        return search;
    }

    public UserProfileControl userProfile() {
        return userProfile;
    }

    public GeneralConfigurationControl generalConfiguration() {
        return generalConfiguration;
    }

    public CustomFieldsControl customFields() {
        return customFields;
    }

    public WebSudoControl websudo() {
        return websudo;
    }

    public PermissionsControl permissions() {
        return permissions;
    }

    public WorkflowsControl workflow() {
        return workflow;
    }

    public WorkflowSchemesControl workflowSchemes() {
        return workflowSchemes;
    }

    public PluginsControl plugins() {
        return plugins;
    }

    public FieldConfigurationControl fieldConfiguration() {
        return fieldConfiguration;
    }

    public FlagsControl flags() {
        return flags;
    }

    public MailServersControl mailServers() {
        return mailServers;
    }

    public ComponentsControl components() {
        return components;
    }

    public LogControl logControl() {
        return logControl;
    }
}
