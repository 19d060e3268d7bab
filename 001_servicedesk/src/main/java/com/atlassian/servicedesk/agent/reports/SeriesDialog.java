// Page object (own code): the dialog that adds or edits one series of a custom report.
package com.atlassian.servicedesk.agent.reports;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

/**
 * Fills the dialog for one series of a custom report: its type, label, colour and whether it
 * filters by JQL or by a goal. Fields are found inside the dialog opened by its id. The series
 * type goes through Selenium's Select on the underlying web element. The colour is picked from
 * swatches by their data-color attribute, and saving submits the form.
 */
public class SeriesDialog extends FormDialog {
    public SeriesDialog() {
        super("sd-report-series-dialog");
    }

    private Select seriesType() {
        // A new Select wraps the element on each call, so it sees the options present at that
        // moment.
        return new Select(find(By.name("seriesType")).asWebElement());
    }

    public void selectSeriesType(String type) {
        seriesType().selectByValue(type);
    }

    public String getSeriesType() {
        // Returns the value attribute of the selected option, in the same form selectSeriesType
        // takes.
        return seriesType().getFirstSelectedOption().getAttribute("value");
    }

    public void setLabel(String label) {
        find(By.name("label")).clear().type(label);
    }

    public String getLabel() {
        return find(By.name("label")).getValue();
    }

    public void selectColor(String color) {
        find(By.cssSelector(".sd-color-picker [data-color='" + color + "']")).click();
    }

    public String getColor() {
        // Reads the chosen colour from the swatch marked .selected, in the same form selectColor
        // takes.
        return find(By.cssSelector(".sd-color-picker .selected")).getAttribute("data-color");
    }

    public void selectFilterByJQL() {
        find(By.cssSelector("input[name='filterBy'][value='jql']")).click();
    }

    public void selectFilterByGoal() {
        find(By.cssSelector("input[name='filterBy'][value='goal']")).click();
    }

    public boolean isFilterByGoal() {
        return find(By.cssSelector("input[name='filterBy'][value='goal']")).isSelected();
    }

    public void save() {
        submit(By.cssSelector("button[type='submit']"));
    }
}
