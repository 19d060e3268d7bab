// Stand-in for the outside library com.atlassian.confluence.pageobjects: only the members this suite calls.
package com.atlassian.confluence.pageobjects.page;

import com.atlassian.pageobjects.Page;

/** A page that asks nothing of what the browser shows. */
public class NoOpPage implements Page {
    @Override
    public String getUrl() {
        return "/";
    }
}
