// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

/** Entry to the server's test controls; each control talks to its own backdoor or REST path. */
public class Backdoor {
    private final JIRAEnvironmentData environmentData;
    private final DarkFeaturesControl darkFeatures;
    private final ApplicationPropertiesControl applicationProperties;
    private final DataImportControl dataImport;
    private final IssuesControl issues;
    private final IndexingControl indexing;

    public Backdoor(JIRAEnvironmentData environmentData) {
        this.environmentData = environmentData;
        this.darkFeatures = new DarkFeaturesControl(environmentData);
        this.applicationProperties = new ApplicationPropertiesControl(environmentData);
        this.dataImport = new DataImportControl(environmentData);
        this.issues = new IssuesControl(environmentData);
        this.indexing = new IndexingControl(environmentData);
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

    public IndexingControl indexing() {
        return indexing;
    }
}
