// Stand-in for the outside library com.atlassian.Products: only the members this suite calls.
package com.atlassian;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.jira.pageobjects.JiraTestedProduct;
import com.atlassian.pageobjects.TestedProductFactory;

/** The tested products of this JVM, one of each. */
public final class Products {
    private Products() {
    }

    public static JiraTestedProduct JIRA() {
        return TestedProductFactory.create(JiraTestedProduct.class);
    }

    public static ConfluenceTestedProduct CONFLUENCE() {
        return TestedProductFactory.create(ConfluenceTestedProduct.class);
    }
}
