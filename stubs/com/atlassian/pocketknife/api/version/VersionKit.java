// Stand-in for the outside library com.atlassian.pocketknife (version): only the members this suite calls.
package com.atlassian.pocketknife.api.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads version strings such as "6.3.8", "7.2.0-SNAPSHOT" or "7.2.0-OD-01-013". */
public final class VersionKit {
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[-.](.+))?");

    private VersionKit() {}

    /** @throws IllegalArgumentException when the text is not a version */
    public static SoftwareVersion parse(String text) {
        Matcher m = VERSION.matcher(text == null ? "" : text.trim());
        if (!m.matches()) throw new IllegalArgumentException("Not a version: " + text);
        return new SoftwareVersion(number(m.group(1)), number(m.group(2)), number(m.group(3)),
                m.group(4) == null ? "" : m.group(4));
    }

    private static int number(String digits) { return digits == null ? 0 : Integer.parseInt(digits); }
}
