// Stand-in for the outside core library: only the members this suite calls.
package com.atlassian.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** URL encoding in UTF-8. */
public final class JiraUrlCodec {
    private JiraUrlCodec() {
    }

    /** Encodes for a URL; with {@code spacesAsPercent} a space becomes %20 rather than +. */
    public static String encode(String value, boolean spacesAsPercent) {
        try {
            String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
            return spacesAsPercent ? encoded.replace("+", "%20") : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
