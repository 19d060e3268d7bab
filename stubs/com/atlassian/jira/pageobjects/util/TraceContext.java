// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.util;

import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.webdriver.AtlassianWebDriver;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the page's trace log: the front end pushes an entry {key, args} onto window.__webdriverTrace when
 * something worth waiting for has happened (a panel rendered, a list loaded). A checkpoint marks the
 * log's current end; waitFor then waits for an entry with the key after it.
 */
public class TraceContext {
    private static final String LOG = "(window.__webdriverTrace || [])";

    @Inject
    private AtlassianWebDriver driver;

    public Tracer checkpoint() {
        return new Tracer(((Number) driver.executeScript("return " + LOG + ".length;")).intValue());
    }

    /** Waits until an entry with the key follows the checkpoint; returns a checkpoint after that entry. */
    public Tracer waitFor(Tracer since, String key) {
        Poller.waitUntilTrue("no trace " + key + " after the checkpoint", Conditions.forSupplier(() -> !entries(since, key).isEmpty()));
        return checkpoint();
    }

    /** The arguments of each entry with the key after the checkpoint, in order. */
    public List<Map<String, Object>> getArguments(Tracer since, String key) {
        List<Map<String, Object>> arguments = new ArrayList<>();
        for (Object args : entries(since, key)) {
            arguments.add(args instanceof Map ? castMap(args) : Collections.singletonMap("value", args));
        }
        return arguments;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }

    @SuppressWarnings("unchecked")
    private List<Object> entries(Tracer since, String key) {
        Object found = driver.executeScript("var key = arguments[1]; return " + LOG + ".slice(arguments[0])"
                + ".filter(function (e) { return e.key === key; }).map(function (e) { return e.args; });",
                since.position(), key);
        return found == null ? Collections.emptyList() : (List<Object>) found;
    }
}
