// Page object support (own code): a holiday of an SLA calendar: name, date (d/MMM/yy) and whether it repeats yearly.
package com.atlassian.servicedesk.admin.sla.calendar;

public class HolidayData {
    private final String name;
    private final String date;
    private final boolean repeat;

    public HolidayData(String name, String date, boolean repeat) {
        this.name = name;
        this.date = date;
        this.repeat = repeat;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public boolean getRepeat() {
        return repeat;
    }
}
