// Stand-in for the outside library com.atlassian.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.webdriver;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

/**
 * The browser of this JVM: a headless Chromium driven by chromedriver, started on first use and quit when
 * the JVM exits. Paths come from the system properties webdriver.chrome.driver (default /usr/bin/chromedriver)
 * and webdriver.chrome.bin (default /usr/bin/chromium).
 */
public final class AtlassianWebDriver implements WebDriver, JavascriptExecutor, TakesScreenshot {
    private static final AtlassianWebDriver SHARED = new AtlassianWebDriver();

    private WebDriver driver;

    private AtlassianWebDriver() {
    }

    public static AtlassianWebDriver shared() {
        return SHARED;
    }

    /** The underlying Selenium driver; starts the browser if it is not running yet. */
    public synchronized WebDriver getDriver() {
        if (driver == null) {
            driver = start();
            final WebDriver started = driver;
            Runtime.getRuntime().addShutdownHook(new Thread(started::quit));
        }
        return driver;
    }

    public synchronized boolean isStarted() {
        return driver != null;
    }

    private static WebDriver start() {
        File userDataDir;
        try {
            userDataDir = Files.createTempDirectory("webdriver-profile").toFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create a browser profile directory", e);
        }
        ChromeOptions options = new ChromeOptions();
        options.setBinary(System.getProperty("webdriver.chrome.bin", "/usr/bin/chromium"));
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--remote-allow-origins=*",
                "--user-data-dir=" + userDataDir.getAbsolutePath());
        ChromeDriverService service = new ChromeDriverService.Builder()
                .usingDriverExecutable(new File(System.getProperty("webdriver.chrome.driver", "/usr/bin/chromedriver")))
                .usingAnyFreePort()
                .build();
        return new ChromeDriver(service, options);
    }

    @Override
    public void get(String url) {
        getDriver().get(url);
    }

    @Override
    public String getCurrentUrl() {
        return getDriver().getCurrentUrl();
    }

    @Override
    public String getTitle() {
        return getDriver().getTitle();
    }

    @Override
    public List<WebElement> findElements(By by) {
        return getDriver().findElements(by);
    }

    @Override
    public WebElement findElement(By by) {
        return getDriver().findElement(by);
    }

    @Override
    public String getPageSource() {
        return getDriver().getPageSource();
    }

    @Override
    public void close() {
        getDriver().close();
    }

    @Override
    public synchronized void quit() {
        if (driver != null) {
            driver.quit();
            driver = null;
        }
    }

    @Override
    public Set<String> getWindowHandles() {
        return getDriver().getWindowHandles();
    }

    @Override
    public String getWindowHandle() {
        return getDriver().getWindowHandle();
    }

    @Override
    public TargetLocator switchTo() {
        return getDriver().switchTo();
    }

    @Override
    public Navigation navigate() {
        return getDriver().navigate();
    }

    @Override
    public Options manage() {
        return getDriver().manage();
    }

    @Override
    public Object executeScript(String script, Object... args) {
        return ((JavascriptExecutor) getDriver()).executeScript(script, args);
    }

    @Override
    public Object executeAsyncScript(String script, Object... args) {
        return ((JavascriptExecutor) getDriver()).executeAsyncScript(script, args);
    }

    @Override
    public <X> X getScreenshotAs(OutputType<X> target) {
        return ((TakesScreenshot) getDriver()).getScreenshotAs(target);
    }
}
