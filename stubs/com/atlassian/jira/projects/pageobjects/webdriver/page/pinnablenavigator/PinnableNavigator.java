// Stand-in for the outside library com.atlassian.jira.projects.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.projects.pageobjects.webdriver.page.pinnablenavigator;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.List;
import java.util.stream.Collectors;

/** The navigator of a project page's sidebar: groups of items, which can be pinned open and managed. */
public class PinnableNavigator {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    private PageElement navigator() {
        return elementFinder.find(By.cssSelector(".aui-sidebar-group.sidebar-pinnable-nav, .pinnable-navigator"));
    }

    @WaitUntil
    public void waitUntilShown() {
        Poller.waitUntilTrue(navigator().timed().isPresent());
    }

    /** The labels of the items in the group, counting groups from 1. */
    public List<String> getItemLabelsForGroup(int group) {
        return navigator().findAll(By.cssSelector(".aui-nav:nth-of-type(" + group + ") .aui-nav-item-label")).stream()
                .map(label -> label.getText().trim()).collect(Collectors.toList());
    }

    public ManageDialog manage() {
        navigator().find(By.cssSelector(".sidebar-pinnable-nav-manage, .pinnable-navigator-manage")).click();
        return pageBinder.bind(ManageDialog.class);
    }

    public boolean isPinned() {
        return navigator().hasClass("pinned");
    }

    public void pin() {
        if (!isPinned()) {
            togglePin();
        }
    }

    public void unpin() {
        if (isPinned()) {
            togglePin();
        }
    }

    private void togglePin() {
        boolean pinned = isPinned();
        navigator().find(By.cssSelector(".pin-toggle, .sidebar-pin")).click();
        Poller.waitUntilEquals(!pinned, Conditions.forSupplier(this::isPinned));
    }
}
