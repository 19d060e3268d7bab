// Page object (own code): the article dialog opened from the knowledge base search, which can share the article in a comment.
package com.atlassian.servicedesk.issue.kb;

import org.openqa.selenium.By;

public class ShareableViewKbArticleDialog extends ViewKbArticleDialog {
    public void shareArticle() {
        submit(By.cssSelector(".js-sd-kb-share"));
    }
}
