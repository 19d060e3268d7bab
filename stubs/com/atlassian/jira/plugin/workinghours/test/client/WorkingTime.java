// Stand-in for the outside working-hours test client: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.plugin.workinghours.test.client;

/** Working hours on one weekday, start and end in milliseconds from midnight. */
public class WorkingTime {
    public Integer id;
    public String weekday;
    public long start;
    public long end;

    public WorkingTime() {
    }

    public WorkingTime(String weekday, long start, long end) {
        this.weekday = weekday;
        this.start = start;
        this.end = end;
    }
}
