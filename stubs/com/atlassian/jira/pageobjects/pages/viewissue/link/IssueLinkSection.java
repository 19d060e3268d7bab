// Stand-in for the outside library com.atlassian.jira.pageobjects: only the members this suite calls, working on Selenium.
package com.atlassian.jira.pageobjects.pages.viewissue.link;

import com.atlassian.pageobjects.elements.PageElement;
import org.openqa.selenium.By;

import java.util.ArrayList;
import java.util.List;

/** The issue links module: links grouped under their relationship headings. */
public class IssueLinkSection {
    private final PageElement module;

    public IssueLinkSection(PageElement module) {
        this.module = module;
    }

    public List<IssueLink> getLinks() {
        List<IssueLink> links = new ArrayList<>();
        for (PageElement group : module.findAll(By.cssSelector("dl.links-list"))) {
            String relationship = group.find(By.tagName("dt")).getText().trim();
            for (PageElement link : group.findAll(By.cssSelector("dd .link-content a, dd a.link-title"))) {
                links.add(new IssueLink(relationship, link.getText().trim()));
            }
        }
        return links;
    }

    public static class IssueLink {
        private final String relationship;
        private final String title;

        IssueLink(String relationship, String title) {
            this.relationship = relationship;
            this.title = title;
        }

        public String getRelationship() {
            return relationship;
        }

        public String getTitle() {
            return title;
        }
    }
}
