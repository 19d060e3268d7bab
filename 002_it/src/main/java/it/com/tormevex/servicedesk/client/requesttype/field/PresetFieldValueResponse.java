// Own model: one preset value the server stored for a request type field (no caller reads its parts).
package it.com.tormevex.servicedesk.client.requesttype.field;

@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class PresetFieldValueResponse {
}
