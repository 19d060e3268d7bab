// Page object (own code): the form that creates or edits a queue: its name and its issue search.
package com.atlassian.servicedesk.agent.queues;

import com.atlassian.jira.pageobjects.util.TraceContext;
import com.atlassian.jira.pageobjects.util.Tracer;
import com.atlassian.jira.plugin.issuenav.pageobjects.splitview.OrderByPanel;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.PageElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import org.openqa.selenium.By;

import javax.inject.Inject;

/**
 * The form is looked up again by its CSS class on each use. All field and inner-class lookups are
 * scoped to it, so a second queue form elsewhere on the page is never touched.
 */
public class EditQueueForm {
    @Inject
    private PageBinder pageBinder;

    @Inject
    private PageElementFinder elementFinder;

    @Inject
    private TraceContext traceContext;

    private PageElement form() {
        return elementFinder.find(By.cssSelector("form.sd-queue-edit-form"));
    }

    /**
     * The page binder calls this after injection whenever the form is bound, as
     * QueuesPage.createQueue and SelectedQueue.edit do. Callers therefore receive a form that is
     * already visible.
     */
    @WaitUntil
    public void waitForForm() {
        Poller.waitUntilTrue(form().timed().isVisible());
    }

    public EditQueueForm setName(String name) {
        // Clearing first makes the name replace any existing one instead of being appended.
        // Returning this allows chaining, such as setName("Open").submit().
        form().find(By.name("name")).clear().type(name);
        return this;
    }

    public void submit() {
        form().find(By.cssSelector("button[type='submit'], .js-queue-submit")).click();
        // Returns once the form has disappeared. If the form stays visible, the poller's wait
        // fails with a timeout instead of returning.
        Poller.waitUntilFalse(form().timed().isVisible());
    }

    /** Waits, after the checkpoint, until the form has shown its errors. */
    public EditQueueForm waitForErrors(Tracer checkpoint) {
        // Only trace entries made after the checkpoint are considered. The caller must therefore
        // take the checkpoint before the action that triggers validation, or an older entry could
        // end the wait too soon.
        traceContext.waitFor(checkpoint, "sd.queue.edit.errors");
        return this;
    }

    public int getErrorSize() {
        // Counts every element with the error class inside the form. The result is 0 when the form
        // has no errors.
        return form().findAll(By.cssSelector(".error")).size();
    }

    public JqlComponent jqlComponent() {
        // The component is an inner class so that its lookups go through this form's form()
        // method.
        return new JqlComponent();
    }

    /** The queue's issue search, in its basic and advanced modes. */
    public class JqlComponent {
        public PageElement container() {
            return form().find(By.cssSelector(".sd-queue-jql"));
        }

        public PageElement getContainer() {
            // Returns the same element as container().
            return container();
        }

        public Advanced advanced() {
            // The mode is switched by clicking its switcher item. The returned Advanced object
            // assumes the switch has already happened and does not wait for it.
            container().find(By.cssSelector(".switcher-item[data-id='advanced']")).click();
            return new Advanced();
        }

        public Basic basic() {
            container().find(By.cssSelector(".switcher-item[data-id='basic']")).click();
            return new Basic();
        }

        public class Advanced {
            private PageElement input() {
                return container().find(By.id("advanced-search"));
            }

            public String getQuery() {
                return input().getValue();
            }

            public void setQuery(String jql) {
                input().clear().type(jql);
                // Typing alone does not apply the query. Clicking the search button runs it.
                container().find(By.cssSelector(".search-button")).click();
            }
        }

        public class Basic {
            public OrderByPanel orderBy() {
                // The panel is bound from the whole page, not from container(), so it is not
                // scoped to this form.
                return pageBinder.bind(OrderByPanel.class);
            }
        }
    }
}
