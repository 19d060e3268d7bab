// Own model: the email channel the incoming email backdoor added.
package it.com.tormevex.servicedesk.backdoor.model;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class EmailChannelResponse {
    private Long settingId;

    public Long getSettingId() { return settingId; }
    public void setSettingId(Long settingId) { this.settingId = settingId; }
}
