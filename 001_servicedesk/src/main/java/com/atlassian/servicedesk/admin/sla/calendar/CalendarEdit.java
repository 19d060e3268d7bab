// Page object (own code): the form that creates or edits an SLA calendar: name, working week and holidays.
package com.atlassian.servicedesk.admin.sla.calendar;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.List;

/**
 * Fills in the SLA calendar form and saves it. The object is bound once form.sd-calendar-form is
 * visible. Each setter returns this so calls chain, e.g.
 * name(n).deleteWorkWeek().addWorkweek(days).save(). Existing work-week and holiday rows are
 * removed by clicking their delete links. New ones go through a single entry row that is filled
 * and confirmed once per item. save submits the form and binds CalendarView, which waits for the
 * calendar view to appear.
 */
public class CalendarEdit {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement form() {
        return elementFinder.find(By.cssSelector("form.sd-calendar-form"));
    }

    @WaitUntil
    public void waitForForm() {
        Poller.waitUntilTrue(form().timed().isVisible());
    }

    public CalendarEdit name(String name) {
        form().find(By.name("name")).clear().type(name);
        return this;
    }

    public CalendarEdit deleteWorkWeek() {
        // The delete links are gathered once, before any click. An empty list leaves the working
        // week unchanged.
        for (PageElement delete : form().findAll(By.cssSelector(".sd-workweek-day .js-delete"))) {
            delete.click();
        }
        return this;
    }

    public CalendarEdit addWorkweek(List<WorkWeekData> days) {
        for (WorkWeekData day : days) {
            // The entry row is looked up again for every day. Its fields are cleared before
            // typing, so values left from the previous day are replaced rather than added to.
            PageElement row = form().find(By.cssSelector(".sd-workweek-new"));
            // The weekday option is matched by its visible text with whitespace normalized, so
            // getWeekday must equal the label shown, not an option value.
            row.find(By.xpath(".//select[@name='weekday']/option[normalize-space(.)='" + day.getWeekday() + "']")).select();
            row.find(By.name("start")).clear().type(day.getStart());
            row.find(By.name("end")).clear().type(day.getEnd());
            row.find(By.cssSelector(".js-add")).click();
        }
        return this;
    }

    public CalendarEdit deleteHolidays() {
        for (PageElement delete : form().findAll(By.cssSelector(".sd-holiday .js-delete"))) {
            delete.click();
        }
        return this;
    }

    public CalendarEdit addHolidays(List<HolidayData> holidays) {
        for (HolidayData holiday : holidays) {
            PageElement row = form().find(By.cssSelector(".sd-holiday-new"));
            row.find(By.name("name")).clear().type(holiday.getName());
            row.find(By.name("date")).clear().type(holiday.getDate());
            // Repeat is a checkbox, clicked only on a mismatch, so it ends as holiday.getRepeat()
            // whatever state the previous entry left it in.
            if (row.find(By.name("repeat")).isSelected() != holiday.getRepeat()) {
                row.find(By.name("repeat")).click();
            }
            row.find(By.cssSelector(".js-add")).click();
        }
        return this;
    }

    public CalendarView save() {
        form().find(By.cssSelector("button[type='submit']")).click();
        return pageBinder.bind(CalendarView.class);
    }
}
