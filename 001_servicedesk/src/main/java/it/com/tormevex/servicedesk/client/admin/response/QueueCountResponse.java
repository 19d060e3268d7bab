// Own model: a project's queue count settings.
package it.com.tormevex.servicedesk.client.admin.response;

/**
 * Unknown properties are ignored. The Boolean wrappers stay null when the server omits a setting,
 * which keeps "absent" distinct from false.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class QueueCountResponse {
    private Boolean includeQueueCount;
    private Boolean useCachedQueueCount;

    /**
     * Getter and setter pairs let Jackson bind each setting as a bean property.
     */
    public Boolean getIncludeQueueCount() { return includeQueueCount; }
    public void setIncludeQueueCount(Boolean includeQueueCount) { this.includeQueueCount = includeQueueCount; }
    public Boolean getUseCachedQueueCount() { return useCachedQueueCount; }
    public void setUseCachedQueueCount(Boolean useCachedQueueCount) { this.useCachedQueueCount = useCachedQueueCount; }
}
