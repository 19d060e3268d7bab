// Page object (own code): the dialog showing a knowledge base article in an iframe from the wiki host.
package com.atlassian.servicedesk.issue.kb;

import com.atlassian.jira.pageobjects.dialogs.FormDialog;
import org.openqa.selenium.By;

public class ViewKbArticleDialog extends FormDialog {
    public ViewKbArticleDialog() {
        super("sd-kb-article-dialog");
    }

    public String getTitle() {
        return find(By.cssSelector(".aui-dialog2-header h2, h2")).getText();
    }

    public String getIframeUrl() {
        return find(By.tagName("iframe")).getAttribute("src");
    }
}
