// Own model: preset values for a request type field, keyed by entry, each a field name and its values.
package it.com.tormevex.servicedesk.client.requesttype.field;

import java.util.List;
import java.util.Map;

public class PresetFieldValueRequest {
    private final Map<String, List<String>> values;

    public PresetFieldValueRequest(Map<String, List<String>> values) { this.values = values; }

    public Map<String, List<String>> getValues() { return values; }
}
