// Stand-in for the outside core library: only the members this suite calls, working on Jackson 1.
package com.atlassian.jira.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** A JSON array. */
public class JSONArray {
    final List<Object> values;

    public JSONArray(Collection<?> values) {
        this.values = new ArrayList<>(values);
    }

    public int length() {
        return values.size();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        // An index out of range throws IndexOutOfBoundsException here, where the library throws
        // JSONException.
        Object value = values.get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject(JSONObject.asMap(value));
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    @Override
    public String toString() {
        try {
            return JSONObject.MAPPER.writeValueAsString(JSONObject.plain(this));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
