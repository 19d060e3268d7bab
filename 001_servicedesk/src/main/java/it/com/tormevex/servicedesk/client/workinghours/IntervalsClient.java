/*
 * Test client that asks the working-hours intervals resource for a calendar's working intervals
 * over a range, given as start and end or as start and duration. It turns the returned ranges into
 * Joda Interval objects.
 */
package it.com.tormevex.servicedesk.client.workinghours;

import com.atlassian.jira.testkit.client.JIRAEnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;
import com.google.common.collect.Lists;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.ws.rs.core.MediaType;

import org.joda.time.Interval;

public class IntervalsClient extends RestApiClient<IntervalsClient> {
	private final JIRAEnvironmentData environmentData;
	
	public IntervalsClient(JIRAEnvironmentData environmentData) {
		super(environmentData);
		this.environmentData = environmentData;
	}
	
	public List<Interval> getIntervalsForStartEnd(int id, long start, long end) {
        try {
        	WebResource resource = intervalsBaseResource();		
        	// Both bounds go as query parameters; calendar 3 with start 1000 and end 5000 requests
        	// intervals/3?start=1000&end=5000 under the base path.
        	RangeResponse response = resource.path(String.valueOf(id)).queryParam("start", String.valueOf(start)).queryParam("end", String.valueOf(end)).type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).get(RangeResponse.class);
        	return toIntervals(response);
        } catch (UniformInterfaceException e) {
            handle(e);
            throw e;
        }
    }
	
	public List<Interval> getIntervalsForStartDuration(int id, long start, long duration) {
        try {
        	WebResource resource = intervalsBaseResource();		
        	// Same request, but the range is given by a duration query parameter instead of an
        	// end.
        	RangeResponse response = resource.path(String.valueOf(id)).queryParam("start", String.valueOf(start)).queryParam("duration", String.valueOf(duration)).type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).get(RangeResponse.class);
        	return toIntervals(response);
        } catch (UniformInterfaceException e) {
            handle(e);
            throw e;
        }
    }
		
	private WebResource intervalsBaseResource() {
		return resourceRoot(environmentData.getBaseUrl().toExternalForm())
				.path("rest")
				.path("workinghours")
				.path("1")
				.path("api")
				.path("intervals");
	}
        
    private List<Interval> toIntervals(RangeResponse response) {
    	List<Interval> intervals = Lists.newArrayList();
    	for (RangeResponse.Range r : response.ranges) {
    		// Each range keeps server order; a null bound throws NullPointerException, and an end
    		// before its start makes Interval throw IllegalArgumentException.
    		intervals.add(new Interval(r.start.longValue(), r.end.longValue()));
    	}
    	return intervals;
    }
    
    private void handle(UniformInterfaceException e) {
		// Prints the error body before the caller rethrows.
		System.out.println("Response: " + e.getResponse().getEntity(String.class));
	}
	
}
