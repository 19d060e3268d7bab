// Page object support (own code): an SLA goal as entered or shown: JQL, target time and calendar.
package com.atlassian.servicedesk.admin.sla;

public class GoalData {
    private final String jql;
    private final String goal;
    private final String calendar;

    public GoalData(String jql, String goal, String calendar) {
        this.jql = jql;
        this.goal = goal;
        this.calendar = calendar;
    }

    public String getJql() {
        return jql;
    }

    public String getGoal() {
        return goal;
    }

    public String getCalendar() {
        return calendar;
    }
}
