// Page object (own code): a light page of the server, opened to be on its domain before cookies and local storage are reset.
package com.atlassian.servicedesk.portal;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;

public class BlankPage extends AbstractJiraPage {
    @Override
    public String getUrl() {
        return "/secure/AboutPage.jspa";
    }
}
