// Own model: a request type icon with its URLs by size.
package it.com.tormevex.servicedesk.client.requesttype.icon;

import java.util.Map;

/**
 * Unknown JSON properties are ignored, so only id, owner and urls are bound from a response.
 */
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AvatarBean {
    private int id;
    private String owner;
    /**
     * Maps a size key to its URL. It stays null when the response has no urls property.
     */
    private Map<String, String> urls;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public Map<String, String> getUrls() { return urls; }
    public void setUrls(Map<String, String> urls) { this.urls = urls; }
}
