// Stand-in for the outside library com.atlassian.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.webdriver.testing.rule;

import com.atlassian.webdriver.AtlassianWebDriver;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Saves a screenshot of the browser when a test fails, as target/webdriverTests/&lt;class&gt;/&lt;method&gt;.png. */
public class WebDriverScreenshotRule extends TestWatcher {
    private final WebDriver driver;

    public WebDriverScreenshotRule(WebDriver driver) {
        this.driver = driver;
    }

    private static File directory(Description description) {
        return new File(System.getProperty("webdriver.artifact.dir", "target/webdriverTests"), description.getClassName());
    }

    @Override
    protected void starting(Description description) {
        directory(description).mkdirs();
    }

    @Override
    protected void failed(Throwable e, Description description) {
        if (!(driver instanceof TakesScreenshot) || driver instanceof AtlassianWebDriver && !((AtlassianWebDriver) driver).isStarted()) {
            return;
        }
        File target = new File(directory(description), description.getMethodName() + ".png");
        try {
            target.getParentFile().mkdirs();
            File shot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
            Files.copy(shot.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ex) {
            System.err.println("Could not save a screenshot to " + target + ": " + ex);
        }
    }
}
