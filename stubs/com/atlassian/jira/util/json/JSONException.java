// Stand-in for the outside core library: only the members this suite calls, working on Jackson 1.
package com.atlassian.jira.util.json;

/** A JSON text or value that cannot be read as asked. */
public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
