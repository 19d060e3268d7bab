// Stand-in for the outside test-kit library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.testkit.client;

import com.sun.jersey.api.client.WebResource;

import java.util.List;

/** Screens by name: {backdoor}/screens. */
public class ScreensControl extends BackdoorControl<ScreensControl> {
    public ScreensControl(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource field(String screenName, String fieldName) {
        return createResource().path("screens").path("field").queryParam("screen", screenName).queryParam("field", fieldName);
    }

    public void addFieldToScreen(String screenName, String fieldName) {
        field(screenName, fieldName).post();
    }

    public void removeFieldFromScreen(String screenName, String fieldName) {
        field(screenName, fieldName).delete();
    }

    public Screen getScreen(String screenName) {
        return json(createResource().path("screens").queryParam("screen", screenName)).get(Screen.class);
    }

    /** A screen and the names of its fields. */
    public static class Screen {
        public String name;
        public List<String> fields;

        public List<String> getFields() {
            return fields;
        }
    }
}
