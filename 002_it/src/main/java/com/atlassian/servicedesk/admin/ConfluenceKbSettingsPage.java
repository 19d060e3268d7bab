// Page object (own code): a project's knowledge base settings: the linked wiki space, its view permission, and the knowledge base menu.
package com.atlassian.servicedesk.admin;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.knowledgebase.KnowledgeBasePrimaryNavDialog;
import org.openqa.selenium.By;

/**
 * Page object whose URL is built from the project key. Every method finds the settings container
 * again through page().
 */
public class ConfluenceKbSettingsPage extends AbstractJiraPage {
    private final String projectKey;

    public ConfluenceKbSettingsPage(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getUrl() {
        // For project key SD this gives /servicedesk/admin/SD/kb.
        return "/servicedesk/admin/" + projectKey + "/kb";
    }

    @Override
    public TimedCondition isAt() {
        return page().timed().isPresent();
    }

    private PageElement page() {
        return elementFinder.find(By.cssSelector(".sd-kb-settings-page"));
    }

    /**
     * Clicks only when the checkbox state differs from the wanted one, then waits for the success
     * message. When the box is already in that state, nothing is clicked and nothing is awaited,
     * so enabling twice is harmless.
     */
    private void setAnyUserView(boolean enabled) {
        PageElement checkbox = page().find(By.name("anyUserCanView"));
        if (checkbox.isSelected() != enabled) {
            checkbox.click();
            Poller.waitUntilTrue(page().find(By.cssSelector(".aui-message-success")).timed().isVisible());
        }
    }

    /** Links the project to the named space on the wiki host that the named application link points at. */
    public void linkToConfluenceSpace(String instanceName, String spaceName) {
        page().find(By.cssSelector(".js-link-space")).click();
        PageElement dialog = elementFinder.find(By.id("sd-kb-link-dialog"));
        // Options are matched by their whitespace-normalized text. Names must not contain a single
        // quote, because it would end the XPath string literal.
        dialog.find(By.xpath(".//select[@name='applicationLink']/option[normalize-space()='" + instanceName + "']")).select();
        dialog.find(By.xpath(".//select[@name='space']/option[normalize-space()='" + spaceName + "']")).select();
        dialog.find(By.cssSelector(".js-confirm")).click();
        // Waits until the linked space element appears, which confirms the link was made.
        Poller.waitUntilTrue(page().find(By.cssSelector(".sd-kb-linked-space")).timed().isPresent());
    }

    public void enableAnyUserViewPermission() {
        setAnyUserView(true);
    }

    public void disableAnyUserViewPermission() {
        setAnyUserView(false);
    }

    public void unlinkFromConfluenceSpace() {
        page().find(By.cssSelector(".js-unlink-space")).click();
        // The confirm button is searched across the whole document because the unlink dialog sits
        // outside page().
        elementFinder.find(By.cssSelector("#sd-kb-unlink-dialog .js-confirm")).click();
        Poller.waitUntilFalse(page().find(By.cssSelector(".sd-kb-linked-space")).timed().isPresent());
    }

    public KnowledgeBasePrimaryNavDialog getKnowledgeBasePrimaryNavDialog() {
        // Binds a new dialog object on each call.
        return pageBinder.bind(KnowledgeBasePrimaryNavDialog.class);
    }
}
