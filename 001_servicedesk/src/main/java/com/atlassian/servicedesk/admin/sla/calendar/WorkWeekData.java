// Page object support (own code): a working day of an SLA calendar with its start and end times (HH:mm).
package com.atlassian.servicedesk.admin.sla.calendar;

public class WorkWeekData {
    private final String weekday;
    private final String start;
    private final String end;

    public WorkWeekData(String weekday, String start, String end) {
        this.weekday = weekday;
        this.start = start;
        this.end = end;
    }

    public String getWeekday() {
        return weekday;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
