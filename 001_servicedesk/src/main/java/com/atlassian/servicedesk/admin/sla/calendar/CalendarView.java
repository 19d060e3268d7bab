// Page object (own code): an SLA calendar as the calendars dialog shows it: name, working week, holidays.
package com.atlassian.servicedesk.admin.sla.calendar;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Reads an SLA calendar from its view panel, binding once .sd-calendar-view is visible. Holidays
 * and working days are read row by row into HolidayData and WorkWeekData, the same types
 * CalendarEdit enters, so a test can compare what it typed with what is shown. Calendar names come
 * from the calendars list, found anywhere on the page rather than inside the view panel. edit
 * returns to the form.
 */
public class CalendarView {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement view() {
        return elementFinder.find(By.cssSelector(".sd-calendar-view"));
    }

    @WaitUntil
    public void doWait() {
        Poller.waitUntilTrue(view().timed().isVisible());
    }

    public String getName() {
        return view().find(By.cssSelector(".sd-calendar-name")).getText().trim();
    }

    public List<String> getCalendarNames() {
        // Searches from the page root, not from view(), so it reads the list of calendars next to
        // the view.
        return TextList.of(elementFinder.findAll(By.cssSelector(".sd-calendars-list li")));
    }

    /**
     * Returns the trimmed text of the first element under the row that matches css.
     */
    private static String text(PageElement row, String css) {
        return row.find(By.cssSelector(css)).getText().trim();
    }

    /**
     * A holiday repeats when its row contains a .repeat element; that element's text is not read.
     */
    public List<HolidayData> getHolidays() {
        return view().findAll(By.cssSelector(".sd-holiday")).stream()
                .map(h -> new HolidayData(text(h, ".name"), text(h, ".date"), h.find(By.cssSelector(".repeat")).isPresent()))
                .collect(Collectors.toList());
    }

    public List<WorkWeekData> getWorkweek() {
        return view().findAll(By.cssSelector(".sd-workweek-day")).stream()
                .map(d -> new WorkWeekData(text(d, ".weekday"), text(d, ".start"), text(d, ".end")))
                .collect(Collectors.toList());
    }

    public CalendarEdit edit() {
        view().find(By.cssSelector(".js-edit-calendar")).click();
        return pageBinder.bind(CalendarEdit.class);
    }
}
