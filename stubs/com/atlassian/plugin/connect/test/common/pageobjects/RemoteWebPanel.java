// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.test.common.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import java.util.List;
import java.util.function.Function;

/** An add-on's panel in a product page: a frame showing a page the add-on serves. */
public class RemoteWebPanel {
    private final WebDriver driver;
    private final PageElement frame;

    RemoteWebPanel(WebDriver driver, PageElement frame) {
        this.driver = driver;
        this.frame = frame;
    }

    /** Reads the frame's document, then returns to the page. */
    private <T> T inFrame(Function<WebDriver, T> read) {
        driver.switchTo().frame(frame.asWebElement());
        try {
            return read.apply(driver);
        } finally {
            driver.switchTo().defaultContent();
        }
    }

    private String textOf(String id) {
        return inFrame(d -> {
            List<WebElement> found = d.findElements(By.id(id));
            return found.isEmpty() ? null : found.get(0).getText();
        });
    }

    public RemoteWebPanel waitUntilContentLoaded() {
        Poller.waitUntilTrue("the add-on frame did not load", Conditions.forSupplier(() -> frame.isPresent()
                && inFrame(d -> !d.findElements(By.cssSelector("body *")).isEmpty())));
        return this;
    }

    public boolean containsHelloWorld() {
        return "Hello world".equals(textOf("hello-world-message"));
    }

    public String getCustomMessage() {
        return textOf("custom-message");
    }

    public String getIFrameSourceUrl() {
        return frame.getAttribute("src");
    }
}
