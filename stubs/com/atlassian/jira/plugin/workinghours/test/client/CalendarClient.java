// Stand-in for the outside working-hours test client: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.plugin.workinghours.test.client;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.sun.jersey.api.client.WebResource;

/** Calendars: rest/workinghours/1/api/calendar. */
public class CalendarClient extends RestApiClient<CalendarClient> {
    public CalendarClient(JIRAEnvironmentData environmentData) {
        super(environmentData);
    }

    private WebResource calendars() {
        return resourceRoot(getEnvironmentData().getBaseUrl().toExternalForm())
                .path("rest").path("workinghours").path("1").path("api").path("calendar");
    }

    public Calendar create(Calendar calendar) {
        return json(calendars()).post(Calendar.class, calendar);
    }

    public Calendar update(Calendar calendar) {
        return json(calendars().path(String.valueOf(calendar.id))).put(Calendar.class, calendar);
    }
}
