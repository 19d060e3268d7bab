// Stand-in for the outside working-hours test client: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.plugin.workinghours.test.client;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.util.List;
import java.util.Map;

/** A working-hours calendar. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Calendar {
    public Integer id;
    public String name;
    public String timezoneId;
    public Map<String, String> context;
    public List<WorkingTime> workingTimes;
}
