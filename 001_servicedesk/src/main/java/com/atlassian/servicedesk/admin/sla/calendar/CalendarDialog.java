// Page object (own code): the dialog listing a project's SLA calendars, from which one is added.
package com.atlassian.servicedesk.admin.sla.calendar;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;

public class CalendarDialog extends FormDialog {
    public CalendarDialog() {
        super("sd-sla-calendars-dialog");
    }

    public CalendarEdit addCalendar() {
        find(By.cssSelector(".js-add-calendar")).click();
        return pageBinder.bind(CalendarEdit.class);
    }

    public void closeDialog() {
        find(By.cssSelector(".js-close-dialog")).click();
        waitUntilClosed();
    }
}
