/*
 * Test client for the working-hours calendar REST resource, giving list, read, create, update and
 * delete calls. The plain calls return the parsed result; on an error status they print the
 * response body and rethrow the exception. Each WithErrorStatus variant expects the call to fail:
 * reaching the line after the request throws a RuntimeException, and a failure is checked against
 * the expected status with a JUnit assertion. Every URL is built from the environment's base URL
 * by calendarBaseResource.
 */
package it.com.tormevex.servicedesk.client.workinghours;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.atlassian.jira.util.json.JSONObject;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.uri.UriComponent;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.Assert;

public class CalendarClient extends RestApiClient<CalendarClient> {
	private final JIRAEnvironmentData environmentData;
	
	public CalendarClient(JIRAEnvironmentData environmentData) {
		super(environmentData);
		this.environmentData = environmentData;
	}
		
	public List<Calendar> getAllCalendars() {
		// Unlike the other calls, this one does not catch the exception, so no response body is
		// printed on failure.
		WebResource resource = calendarBaseResource();
		Calendars calendars = resource.type(MediaType.APPLICATION_JSON_TYPE)
				.accept(MediaType.APPLICATION_JSON_TYPE).get(Calendars.class);
		// Returns the wrapper's list as is; if the body has no calendars field it stays null.
		return calendars.calendars;
	}

	public List<Calendar> getAllCalendars(Map<String, String> filter) {
		WebResource resource = calendarBaseResource();
        try {
            Calendars calendars = addFilter(resource, filter).type(MediaType.APPLICATION_JSON_TYPE)
                    .accept(MediaType.APPLICATION_JSON_TYPE).get(Calendars.class);
            return calendars.calendars;
        } catch (UniformInterfaceException e) {
            handle(e);
            throw e;
        }
	}

    public Calendar getById(int id) {
        WebResource resource = calendarBaseResource().path(String.valueOf(id));
        try {
            Calendar calendar = resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).get(Calendar.class);
            return calendar;
        } catch (UniformInterfaceException e) {
            handle(e);
            throw e;
        }
    }

    public void getByIdWithErrorStatus(int id, Response.Status status) {
        try {
            WebResource resource = calendarBaseResource().path(String.valueOf(id));
            resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).get(Calendar.class);
            // This exception is not a UniformInterfaceException, so the catch below does not
            // swallow it and an unexpected success fails the test.
            throw new RuntimeException("Should have failed with status " + status);
        } catch (UniformInterfaceException e) {
            assertErrorStatus(e, status);
        }
    }
	
	public Calendar create(Calendar calendar) {
		WebResource resource = calendarBaseResource();
		CalendarRequest request = new CalendarRequest(calendar);
        try {
            return resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(Calendar.class, request);
        } catch (UniformInterfaceException e) {
            handle(e);
            throw e;
        }
	}

    public void createWithErrorStatus(Calendar calendar, Response.Status status) {
        CalendarRequest request = new CalendarRequest(calendar);
        try {
            WebResource resource = calendarBaseResource();
            // The void post form still throws UniformInterfaceException for a status of 300 or
            // more, which is what the catch relies on.
            resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(request);
            throw new RuntimeException("Should have failed!");
        } catch (UniformInterfaceException e) {
            assertErrorStatus(e, status);
        }
    }
	
	public Calendar update(Calendar calendar) {
		// The id becomes the last path segment; a calendar with a null id throws
		// NullPointerException before any request is sent.
		WebResource resource = calendarBaseResource().path(calendar.getId().toString());
		CalendarRequest request = new CalendarRequest(calendar);
        try {
            return resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).put(Calendar.class, request);
        } catch (UniformInterfaceException e) {
            handle(e);
            throw e;
        }
	}

    public void updateWithErrorStatus(Calendar calendar, Response.Status status) {
        CalendarRequest request = new CalendarRequest(calendar);
        try {
            WebResource resource = calendarBaseResource().path(calendar.getId().toString());
            resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).put(request);
            throw new RuntimeException("Should have failed!");
        } catch (UniformInterfaceException e) {
            assertErrorStatus(e, status);
        }
    }

	public void delete(int calendarId) {
		WebResource resource = calendarBaseResource().path(String.valueOf(calendarId));
		try {
			resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).delete();
		} catch (UniformInterfaceException e) {
			handle(e);
			throw e;
		}
	}

    public void deleteWithErrorStatus(int calendarId, Response.Status status) {
        try {
            WebResource resource = calendarBaseResource().path(String.valueOf(calendarId));
            resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).delete();
            throw new RuntimeException("Should have failed!");
        } catch (UniformInterfaceException e) {
            assertErrorStatus(e, status);
        }
    }

	/**
	 * Resolves to the base URL followed by rest/workinghours/1/api/calendar.
	 */
	private WebResource calendarBaseResource() {
		return resourceRoot(environmentData.getBaseUrl().toExternalForm())
				.path("rest")
				.path("workinghours")
				.path("1")
				.path("api")
				.path("calendar");
	}
	
	/**
	 * Turns the filter map into one JSON object and sends it, percent-encoded, as the single
	 * filter query parameter; for example a map with key name and value Default becomes the JSON
	 * text {"name":"Default"} before encoding. Keys come from a HashMap, so with several entries
	 * their order in the JSON is not fixed.
	 */
	private WebResource addFilter(WebResource resource, Map<String, String> filter) {
		Map<String, Object> map = Maps.newHashMap();
		for (Map.Entry<String, String> e : filter.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}
		JSONObject json = new JSONObject(map);
		String string = json.toString();
		return resource.queryParam("filter", UriComponent.encode(string, UriComponent.Type.QUERY_PARAM));
	}

    private void assertErrorStatus(UniformInterfaceException e, Response.Status status) {
        // Compares numeric codes, so any status with the same code passes; the message names both
        // codes.
        Assert.assertEquals("Returned status code was " + e.getResponse().getStatus() + " instead of " + status.getStatusCode(), status.getStatusCode(), e.getResponse().getStatus());
    }

	private void handle(UniformInterfaceException e) {
		// Prints the error body to standard output so a failing test log shows what the server
		// said.
		System.out.println("Response: " + e.getResponse().getEntity(String.class));
	}

}
