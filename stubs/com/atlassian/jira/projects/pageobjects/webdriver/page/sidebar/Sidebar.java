// Stand-in for the outside library com.atlassian.jira.projects.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.projects.pageobjects.webdriver.page.sidebar;

import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import org.openqa.selenium.By;

import javax.inject.Inject;

/** A project's sidebar: its navigation links and its shortcuts. */
public class Sidebar {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    @Inject
    private Timeouts timeouts;

    private final String projectKey;

    public Sidebar(String projectKey) {
        this.projectKey = projectKey;
    }

    private PageElement sidebar() {
        return elementFinder.find(By.cssSelector(".aui-sidebar"));
    }

    @WaitUntil
    public void waitUntilShown() {
        Poller.waitUntilTrue("sidebar of " + projectKey + " not shown", sidebar().timed().isPresent());
    }

    public SidebarLink getLinkByName(String name) {
        return new SidebarLink(sidebar().find(By.xpath(".//a[.//*[contains(@class,'aui-nav-item-label') and normalize-space()='"
                + name + "']]")));
    }

    public Sidebar expandSidebar() {
        if ("true".equals(sidebar().getAttribute("aria-expanded"))) {
            return this;
        }
        sidebar().find(By.cssSelector(".aui-sidebar-toggle")).click();
        return this;
    }

    public ShortcutsSection getShortcutsSection() {
        return new ShortcutsSection(sidebar().find(By.cssSelector(".sidebar-shortcuts, #project-shortcuts")));
    }

    public class SidebarLink {
        private final PageElement link;

        SidebarLink(PageElement link) {
            this.link = link;
        }

        public TimedCondition isSelected() {
            return Conditions.forSupplier(() -> link.find(By.xpath("./ancestor::li[1]")).hasClass("aui-nav-selected"));
        }

        /** Follows the link and binds the page it leads to. */
        public <P> P click(Class<P> nextPage, Object... args) {
            link.click();
            return pageBinder.bind(nextPage, args);
        }
    }

    public class ShortcutsSection {
        private final PageElement section;

        ShortcutsSection(PageElement section) {
            this.section = section;
        }

        public TimedQuery<Integer> getShortcutsCount() {
            return Queries.forSupplier(timeouts, () -> section.findAll(By.cssSelector("li.shortcut, li[data-shortcut-id]")).size());
        }

        /** The shortcut at the given position, counting from 1. */
        public Shortcut getShortcut(int position) {
            return new Shortcut(section.find(By.cssSelector("li.shortcut:nth-of-type(" + position + "), li[data-shortcut-id]:nth-of-type("
                    + position + ")")));
        }

        public AddShortcutDialog addNew() {
            section.find(By.cssSelector(".shortcuts-add, .add-shortcut")).click();
            return pageBinder.bind(AddShortcutDialog.class);
        }
    }

    public class Shortcut {
        private final PageElement item;

        Shortcut(PageElement item) {
            this.item = item;
        }

        public TimedQuery<String> getName() {
            return item.find(By.cssSelector(".aui-nav-item-label")).timed().getText();
        }
    }

    /** The dialog adding a shortcut to the project. */
    public static class AddShortcutDialog extends com.atlassian.jira.pageobjects.dialogs.FormDialog {
        public AddShortcutDialog() {
            super("project-shortcuts-dialog");
        }

        public AddShortcutDialog url(String url) {
            find(By.name("url")).clear().type(url);
            return this;
        }

        public void submit() {
            submit(By.cssSelector("button[type=submit], input[type=submit]"));
        }
    }
}
