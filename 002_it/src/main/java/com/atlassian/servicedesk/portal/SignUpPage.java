// Page object (own code): the customer portal's sign-up form and its password checks.
package com.atlassian.servicedesk.portal;

import com.atlassian.jira.pageobjects.pages.AbstractJiraPage;
import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.servicedesk.pageobjects.Portals;
import com.atlassian.servicedesk.pageobjects.TextList;
import org.openqa.selenium.By;

import java.util.List;

public class SignUpPage extends AbstractJiraPage {
    /**
     * The portal id from Portals.idOf; when it is null, getUrl addresses the help center's sign-up
     * instead of a portal's.
     */
    private final String portalId;

    /** The portal as an id, a key, or an Option of either (empty: the help center's sign-up). */
    public SignUpPage(Object portal) {
        this.portalId = Portals.idOf(portal);
    }

    /**
     * A null portalId gives "/servicedesk/customer/user/signup"; otherwise "/user/signup" is
     * appended to the path Portals.path builds for the portal.
     */
    @Override
    public String getUrl() {
        return (portalId == null ? "/servicedesk/customer" : Portals.path(portalId)) + "/user/signup";
    }

    /**
     * The page counts as bound only once the sign-up form is in the page.
     */
    @Override
    public TimedCondition isAt() {
        return signUpForm().timed().isPresent();
    }

    public PageElement signUpForm() {
        return elementFinder.find(By.cssSelector("form.cv-signup-form"));
    }

    public PageElement fullnameField() {
        return signUpForm().find(By.name("fullname"));
    }

    public PageElement emailField() {
        return signUpForm().find(By.name("email"));
    }

    /**
     * Both password inputs share the name "password" and only the type attribute tells them apart,
     * so while the text is shown this lookup finds nothing and passwordTextField has to be used.
     */
    public PageElement passwordField() {
        return signUpForm().find(By.cssSelector("input[name='password'][type='password']"));
    }

    /** The password field while it shows its text. */
    public PageElement passwordTextField() {
        return signUpForm().find(By.cssSelector("input[name='password'][type='text']"));
    }

    /** Switches the password between hidden and shown. */
    public void toggleCheckbox() {
        signUpForm().find(By.cssSelector("input.js-show-password")).click();
    }

    /**
     * Each setter clears the field before typing, so a second call replaces the text instead of
     * appending to it, and returns this for chaining.
     */
    public SignUpPage setFullName(String name) {
        fullnameField().clear().type(name);
        return this;
    }

    public SignUpPage setEmail(String email) {
        emailField().clear().type(email);
        return this;
    }

    public SignUpPage setPassword(String password) {
        passwordField().clear().type(password);
        return this;
    }

    /**
     * The selector accepts either a submit button or a submit input; isSaveEnabled checks the same
     * element.
     */
    public SignUpPage doSignUp() {
        signUpForm().find(By.cssSelector("button[type='submit'], input[type='submit']")).click();
        return this;
    }

    /**
     * Waits until the form is no longer visible before navigating, so the profile page is
     * requested only after the form has gone; if the form stays visible, the poller's timeout
     * fails the test.
     */
    public ProfilePage goToUserProfile() {
        Poller.waitUntilFalse(signUpForm().timed().isVisible());
        return pageBinder.navigateToAndBind(ProfilePage.class);
    }

    /**
     * Text of the first .error element inside the form only.
     */
    public String getError() {
        return signUpForm().find(By.cssSelector(".error")).getText();
    }

    /**
     * Collected into a set, so two identical messages count once and their order is lost.
     */
    public scala.collection.immutable.Set<String> getAllErrors() {
        return TextList.of(signUpForm().findAll(By.cssSelector(".error"))).asScala().toSet();
    }

    public boolean isSaveEnabled() {
        return signUpForm().find(By.cssSelector("button[type='submit'], input[type='submit']")).isEnabled();
    }

    /**
     * Searches the whole page, not just the form.
     */
    public boolean isPasswordPolicyDescriptionVisible() {
        return elementFinder.find(By.cssSelector(".js-password-policy-description")).isVisible();
    }

    /**
     * Clicks the description, waits for the policy dialog to become visible, then returns the text
     * of each list item in page order.
     */
    public List<String> clickAndGetPasswordPolicyDescriptions() {
        elementFinder.find(By.cssSelector(".js-password-policy-description")).click();
        PageElement dialog = elementFinder.find(By.cssSelector(".password-policy-dialog"));
        Poller.waitUntilTrue(dialog.timed().isVisible());
        return TextList.of(dialog.findAll(By.tagName("li")));
    }

    public TraceContext traceContext() {
        return pageBinder.bind(TraceContext.class);
    }
}
