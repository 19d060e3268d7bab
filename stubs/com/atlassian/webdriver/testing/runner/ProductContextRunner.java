// Stand-in for the outside library com.atlassian.webdriver: only the members this suite calls, working on Selenium.
package com.atlassian.webdriver.testing.runner;

import com.atlassian.pageobjects.TestedProduct;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.util.InjectingTestedProducts;
import com.atlassian.webdriver.testing.annotation.TestedProductClass;
import com.atlassian.webdriver.testing.annotation.WindowSize;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.openqa.selenium.Dimension;

/**
 * Runs a test class against the product its TestedProductClass names: each test instance gets its Inject
 * fields from the product, and the window gets the WindowSize the class asks for.
 */
public class ProductContextRunner extends BlockJUnit4ClassRunner {
    private TestedProduct<?> product;

    public ProductContextRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    private TestedProduct<?> product() {
        if (product == null) {
            TestedProductClass productClass = getTestClass().getJavaClass().getAnnotation(TestedProductClass.class);
            if (productClass == null) {
                throw new IllegalStateException(getTestClass().getName() + " has no @TestedProductClass");
            }
            product = TestedProductFactory.create(productClass.value());
        }
        return product;
    }

    @Override
    protected Object createTest() throws Exception {
        Object test = super.createTest();
        InjectingTestedProducts.asInjectionContext(product()).injectMembers(test);
        return test;
    }

    @Override
    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        Statement invoker = super.methodInvoker(method, test);
        WindowSize size = getTestClass().getJavaClass().getAnnotation(WindowSize.class);
        if (size == null) {
            return invoker;
        }
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                product().getTester().getDriver().manage().window().setSize(new Dimension(size.width(), size.height()));
                invoker.evaluate();
            }
        };
    }
}
