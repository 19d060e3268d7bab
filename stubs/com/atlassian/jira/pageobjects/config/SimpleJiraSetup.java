// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.config;

import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import org.openqa.selenium.By;

import javax.inject.Inject;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Walks the server's first-run setup wizard in the browser: on each step it fills the known empty fields
 * (instance title, administrator account) and submits, until the dashboard shows or no setup form is left.
 */
public class SimpleJiraSetup {
    private static final int MAX_STEPS = 15;
    private static final Map<String, String> VALUES = new LinkedHashMap<>();

    static {
        VALUES.put("title", "Service Desk integration tests");
        VALUES.put("username", "admin");
        VALUES.put("fullname", "Administrator");
        VALUES.put("email", "admin@localhost.example");
        VALUES.put("password", "admin");
        VALUES.put("confirm", "admin");
    }

    @Inject
    private JiraTestedProduct product;

    @Inject
    private PageElementFinder elementFinder;

    public void performSetUp() {
        product.getTester().gotoUrl(product.getProductInstance().getBaseUrl() + "/secure/SetupMode!default.jspa");
        long stepTimeout = new DefaultTimeouts().timeoutFor(TimeoutType.SLOW_PAGE_LOAD);
        for (int step = 0; step < MAX_STEPS; step++) {
            PageElement form = elementFinder.find(By.cssSelector("form#jira-setupwizard, form.setup-form, .jira-setup-page form"));
            if (elementFinder.find(By.id("dashboard")).isPresent() || !form.isPresent()) {
                return;
            }
            VALUES.forEach((name, value) -> {
                PageElement field = form.find(By.name(name));
                if (field.isVisible() && field.getValue().isEmpty()) {
                    field.type(value);
                }
            });
            String before = product.getTester().getDriver().getCurrentUrl() + form.getAttribute("action");
            form.find(By.cssSelector("input[type=submit], button[type=submit]")).click();
            Conditions.forSupplier(stepTimeout, () -> !form.isPresent()
                    || !before.equals(product.getTester().getDriver().getCurrentUrl() + form.getAttribute("action"))).byDefaultTimeout();
        }
    }
}
