// Stand-in for the outside library com.atlassian.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** A PageElement found by a locator inside the page or inside a parent element, or a fixed found element. */
public class WebDriverElement implements PageElement {
    private final WebDriver driver;
    private final WebDriverElement parent;
    private final By locator;
    private final WebElement fixed;
    private final TimeoutType timeoutType;
    private final Timeouts timeouts;

    public WebDriverElement(WebDriver driver, WebDriverElement parent, By locator, WebElement fixed,
                            TimeoutType timeoutType, Timeouts timeouts) {
        this.driver = driver;
        this.parent = parent;
        this.locator = locator;
        this.fixed = fixed;
        this.timeoutType = timeoutType;
        this.timeouts = timeouts;
    }

    static List<PageElement> all(WebDriver driver, List<WebElement> found, Timeouts timeouts) {
        return found.stream().map(e -> new WebDriverElement(driver, null, null, e, TimeoutType.DEFAULT, timeouts))
                .collect(Collectors.toList());
    }

    /** The element as the page holds it now, or null. */
    private WebElement locateNow() {
        if (fixed != null) {
            return fixed;
        }
        SearchContext context = driver;
        if (parent != null) {
            context = parent.locateNow();
            if (context == null) {
                return null;
            }
        }
        List<WebElement> found = context.findElements(locator);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Applies the check to the element as it is now; false when it is absent or went stale. */
    private boolean check(Function<WebElement, Boolean> check) {
        try {
            WebElement element = locateNow();
            return element != null && check.apply(element);
        } catch (StaleElementReferenceException e) {
            return false;
        }
    }

    /** Waits up to the timeout for the element, then applies the action, retrying once if it went stale. */
    private <T> T withElement(Function<WebElement, T> action) {
        long deadline = System.currentTimeMillis() + timeout();
        while (true) {
            try {
                WebElement element = locateNow();
                if (element != null) {
                    return action.apply(element);
                }
            } catch (StaleElementReferenceException e) {
                if (fixed != null) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new NoSuchElementException("Element not found within " + timeout() + " ms: " + this);
            }
            sleep();
        }
    }

    private long timeout() {
        return timeouts.timeoutFor(timeoutType);
    }

    private static void sleep() {
        try {
            Thread.sleep(DefaultTimeouts.INTERVAL);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isPresent() {
        return check(e -> true);
    }

    @Override
    public boolean isVisible() {
        return check(WebElement::isDisplayed);
    }

    @Override
    public boolean isEnabled() {
        return check(WebElement::isEnabled);
    }

    @Override
    public boolean isSelected() {
        return check(WebElement::isSelected);
    }

    @Override
    public boolean hasClass(String className) {
        return check(e -> classes(e).contains(className));
    }

    private static List<String> classes(WebElement element) {
        String value = element.getAttribute("class");
        return value == null ? List.of() : Arrays.asList(value.trim().split("\\s+"));
    }

    @Override
    public String getText() {
        return withElement(WebElement::getText);
    }

    @Override
    public String getTagName() {
        return withElement(WebElement::getTagName);
    }

    @Override
    public String getAttribute(String name) {
        return withElement(e -> e.getAttribute(name));
    }

    @Override
    public String getValue() {
        return getAttribute("value");
    }

    @Override
    public PageElement click() {
        withElement(e -> {
            e.click();
            return e;
        });
        return this;
    }

    @Override
    public PageElement type(CharSequence... keys) {
        withElement(e -> {
            e.sendKeys(keys);
            return e;
        });
        return this;
    }

    @Override
    public PageElement clear() {
        withElement(e -> {
            e.clear();
            return e;
        });
        return this;
    }

    @Override
    public PageElement select() {
        withElement(e -> {
            if (!e.isSelected()) {
                e.click();
            }
            return e;
        });
        return this;
    }

    @Override
    public PageElement find(By locator) {
        return find(locator, timeoutType);
    }

    @Override
    public PageElement find(By locator, TimeoutType timeoutType) {
        return new WebDriverElement(driver, this, locator, null, timeoutType, timeouts);
    }

    @Override
    public List<PageElement> findAll(By locator) {
        WebElement element = locateNow();
        return element == null ? List.of() : all(driver, element.findElements(locator), timeouts);
    }

    @Override
    public PageElement withTimeout(TimeoutType timeoutType) {
        return new WebDriverElement(driver, parent, locator, fixed, timeoutType, timeouts);
    }

    @Override
    public WebElement asWebElement() {
        return withElement(e -> e);
    }

    @Override
    public PageElementJavascript javascript() {
        return (script, arguments) -> {
            Object[] all = new Object[arguments.length + 1];
            all[0] = asWebElement();
            System.arraycopy(arguments, 0, all, 1, arguments.length);
            return ((org.openqa.selenium.JavascriptExecutor) driver).executeScript(script, all);
        };
    }

    @Override
    public TimedElement timed() {
        return new TimedElement() {
            private TimedCondition condition(Supplier<Boolean> check) {
                return Conditions.forSupplier(timeout(), check::get);
            }

            private TimedQuery<String> query(Function<WebElement, String> read) {
                return Queries.forSupplier(type -> timeout(), () -> {
                    try {
                        WebElement element = locateNow();
                        return element == null ? null : read.apply(element);
                    } catch (StaleElementReferenceException e) {
                        return null;
                    }
                });
            }

            @Override
            public TimedCondition isPresent() {
                return condition(WebDriverElement.this::isPresent);
            }

            @Override
            public TimedCondition isVisible() {
                return condition(WebDriverElement.this::isVisible);
            }

            @Override
            public TimedCondition isEnabled() {
                return condition(WebDriverElement.this::isEnabled);
            }

            @Override
            public TimedCondition isSelected() {
                return condition(WebDriverElement.this::isSelected);
            }

            @Override
            public TimedCondition hasClass(String className) {
                return condition(() -> WebDriverElement.this.hasClass(className));
            }

            @Override
            public TimedCondition hasText(String text) {
                return condition(() -> check(e -> e.getText().contains(text)));
            }

            @Override
            public TimedQuery<String> getText() {
                return query(WebElement::getText);
            }

            @Override
            public TimedQuery<String> getValue() {
                return query(e -> e.getAttribute("value"));
            }

            @Override
            public TimedQuery<String> getAttribute(String name) {
                return query(e -> e.getAttribute(name));
            }
        };
    }

    @Override
    public String toString() {
        return fixed != null ? "element " + fixed : (parent != null ? parent + " > " : "") + locator;
    }
}
