// Stand-in for the outside core library: only the members this suite calls, working on Jackson 1.
package com.atlassian.jira.util.json;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON object: keys in insertion order, values as Jackson reads and writes them. */
public class JSONObject {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> values;

    public JSONObject() {
        this.values = new LinkedHashMap<>();
    }

    public JSONObject(Map<String, ?> map) {
        this.values = new LinkedHashMap<>(map);
    }

    @SuppressWarnings("unchecked")
    public JSONObject(String text) throws JSONException {
        try {
            this.values = MAPPER.readValue(text, LinkedHashMap.class);
        } catch (IOException | RuntimeException e) {
            throw new JSONException(e);
        }
        if (this.values == null) {
            throw new JSONException("Not a JSON object: " + text);
        }
    }

    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        // A null value is kept under the key here, while the library removes the key.
        values.put(key, value);
        return this;
    }

    public Object get(String key) throws JSONException {
        Object value = values.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + key + "] not found.");
        }
        // A nested Map is copied into a fresh JSONObject each call, so puts on it don't reach this
        // object, unlike the library.
        return value instanceof Map ? new JSONObject(asMap(value)) : value instanceof List ? new JSONArray((List<?>) value) : value;
    }

    public String getString(String key) throws JSONException {
        return get(key).toString();
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = get(key);
        if (!(value instanceof JSONArray)) {
            throw new JSONException("JSONObject[" + key + "] is not a JSONArray.");
        }
        return (JSONArray) value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, ?> asMap(Object value) {
        return (Map<String, ?>) value;
    }

    /** The plain value Jackson writes: nested JSONObject and JSONArray unwrapped. */
    static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) value).values.forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof JSONArray) {
            return plain(((JSONArray) value).values);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(JSONObject::plain).collect(java.util.stream.Collectors.toList());
        }
        return value;
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(plain(this));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
