// Product test framework (own code): the service desk's version, build and licence state.
package com.atlassian.servicedesk.webtest.json.models;

/**
 * Written with its fully qualified annotation name, it ignores unknown properties in the same way
 * as the other models.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceDeskInfoResponse {
    private String version;
    /**
     * The build date is kept as the raw string and is never parsed into a date.
     */
    private String buildDate;
    private String changeSet;
    /**
     * This field is a primitive, so an answer that leaves it out reads as false, which looks the
     * same as an invalid licence.
     */
    private boolean licenseValid;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getBuildDate() { return buildDate; }
    public void setBuildDate(String buildDate) { this.buildDate = buildDate; }
    public String getChangeSet() { return changeSet; }
    public void setChangeSet(String changeSet) { this.changeSet = changeSet; }
    public boolean isLicenseValid() { return licenseValid; }
    public void setLicenseValid(boolean licenseValid) { this.licenseValid = licenseValid; }
}
