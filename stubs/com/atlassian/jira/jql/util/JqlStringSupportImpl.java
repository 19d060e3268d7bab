// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.jql.util;

/** Quoting of JQL string values. */
public final class JqlStringSupportImpl {
    private JqlStringSupportImpl() {
    }

    /** The value in double quotes, with backslashes, quotes and line breaks escaped. */
    public static String encodeAsQuotedString(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': quoted.append("\\\""); break;
                case '\\': quoted.append("\\\\"); break;
                case '\n': quoted.append("\\n"); break;
                case '\r': quoted.append("\\r"); break;
                case '\t': quoted.append("\\t"); break;
                default: quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
