// Page object (own code): a project's request types administration: the request types of the group shown, the group sidebar and dialogs.
package com.atlassian.servicedesk.agent.requesttype;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.agent.requesttype.restfultable.RequestTypeRestfulRow;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.Select;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Every lookup is scoped to the page root found by page(). Methods that change request types or
 * groups end with reloaded(), so the page they return has finished loading.
 */
public class RequestTypesPage extends AbstractJiraPage {
    private final String projectKey;

    public RequestTypesPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        return "/servicedesk/admin/" + projectKey + "/request-types";
    }

    @Override
    public TimedCondition isAt() {
        // The page counts as reached once its root element exists.
        return page().timed().isPresent();
    }

    private PageElement page() {
        return elementFinder.find(By.cssSelector(".sd-request-types-page"));
    }

    /** Waits until the page has reloaded its request types. */
    RequestTypesPage reloaded() {
        // Returns as soon as no element with the loading class is present inside the page.
        Poller.waitUntilFalse(page().find(By.cssSelector(".loading")).timed().isPresent());
        return this;
    }

    /** Adds a request type of the issue type through the table's create row. */
    public RequestTypesPage addRequestType(String name, long issueTypeId, String description) {
        // The table's create row holds the input fields for a new request type.
        PageElement create = page().find(By.cssSelector(".aui-restfultable-create"));
        create.find(By.name("name")).clear().type(name);
        // The issue type option is chosen by its value attribute, so an id of 10001 selects the
        // option whose value is "10001".
        new Select(create.find(By.name("issueType")).asWebElement()).selectByValue(String.valueOf(issueTypeId));
        create.find(By.name("description")).clear().type(description);
        // Matches either an input or a button submit control.
        create.find(By.cssSelector("input[type='submit'], button[type='submit']")).click();
        return reloaded();
    }

    public RestfulTable getRestfulTable() {
        // This getter and the two below each return a new inner object that reads the live page,
        // so nothing from an earlier call is kept.
        return new RestfulTable();
    }

    public Sidebar getSidebar() {
        return new Sidebar();
    }

    public GroupNameEditor getGroupNameEditor() {
        return new GroupNameEditor();
    }

    public RequestTypesPage expandAddExistingRequestTypeDropdown() {
        // Only clicks the control. It does not wait for the dropdown to open.
        page().find(By.cssSelector(".js-add-existing-request-type")).click();
        return this;
    }

    public RequestTypesPage addExistingRequestTypeBySearch(String name, String projectKey) {
        // Searched from elementFinder rather than page(), so the dropdown is found even if it is
        // rendered outside the page root.
        PageElement dropdown = elementFinder.find(By.cssSelector(".sd-existing-request-types"));
        dropdown.find(By.tagName("input")).clear().type(name);
        // Clicks the suggestion whose whole normalised text equals the name.
        dropdown.find(By.xpath(".//li[normalize-space(.)='" + name + "']")).click();
        return reloaded();
    }

    /** The table of request types. */
    public class RestfulTable {
        public List<RequestTypeRestfulRow> getRows() {
            // Only rows in the read-only tbody are listed, so the create row is left out. Each row
            // keeps this page so its actions can return the table.
            return page().findAll(By.cssSelector(".aui-restfultable tbody.aui-restfultable-readonly tr")).stream()
                    .map(row -> new RequestTypeRestfulRow(RequestTypesPage.this, row)).collect(Collectors.toList());
        }
    }

    /** The sidebar listing the request type groups. */
    public class Sidebar {
        private PageElement sidebar() {
            return page().find(By.cssSelector(".sd-request-type-groups"));
        }

        private List<PageElement> groups() {
            // Groups are listed in sidebar order. The zero-based indexes used by the methods below
            // refer to this list.
            return sidebar().findAll(By.cssSelector("li.sd-request-type-group"));
        }

        public int getNumberOfGroups() {
            return groups().size();
        }

        public String getGroupName(int index) {
            return groups().get(index).find(By.cssSelector(".sd-group-name")).getText().trim();
        }

        public RequestTypesPage goToGroupByIndex(int index, String projectKey) {
            // Navigates by clicking the group's link, then waits for the reload.
            groups().get(index).find(By.tagName("a")).click();
            return reloaded();
        }

        public RequestTypesPage goToHiddenRequestTypes(String projectKey) {
            sidebar().find(By.cssSelector(".sd-hidden-request-types a")).click();
            return reloaded();
        }

        public String getHiddenBadgeCountAsString() {
            // The badge text is returned as shown, without being parsed into a number.
            return sidebar().find(By.cssSelector(".sd-hidden-request-types .aui-badge")).getText().trim();
        }

        public AddGroupDialog openAddGroupDialog() {
            sidebar().find(By.cssSelector(".js-add-group")).click();
            return new AddGroupDialog();
        }

        public void deleteGroup(int index, String projectKey, JiraTestedProduct product) {
            // The delete click opens a confirmation dialog. Its confirm button is clicked only
            // once visible, and the method then waits for the page to reload.
            groups().get(index).find(By.cssSelector(".js-delete-group")).click();
            PageElement confirm = elementFinder.find(By.cssSelector("#sd-delete-group-dialog .js-confirm"));
            Poller.waitUntilTrue(confirm.timed().isVisible());
            confirm.click();
            reloaded();
        }
    }

    /** The dialog that adds a request type group. */
    public class AddGroupDialog {
        public RequestTypesPage addGroup(String name, String projectKey) {
            PageElement dialog = elementFinder.find(By.id("sd-add-group-dialog"));
            // Waits for the dialog to appear, fills in and submits the name, waits for the dialog
            // to close, then waits for the reload.
            Poller.waitUntilTrue(dialog.timed().isVisible());
            dialog.find(By.name("name")).clear().type(name);
            dialog.find(By.cssSelector("button[type='submit']")).click();
            Poller.waitUntilFalse(dialog.timed().isVisible());
            return reloaded();
        }
    }

    /** The inline editor of the shown group's name. */
    public class GroupNameEditor {
        private PageElement editor() {
            return page().find(By.cssSelector(".sd-group-name-editor"));
        }

        public String getGroupName() {
            // Reads the editor's displayed text.
            return editor().getText().trim();
        }

        public void editGroupName(String name, String projectKey) {
            // Clicking the editor switches it to an input. The newline in the next step submits
            // the edit, and the wait lasts until the new name is shown.
            editor().click();
            editor().find(By.tagName("input")).clear().type(name + "\n");
            Poller.waitUntilTrue(editor().timed().hasText(name));
        }
    }
}
