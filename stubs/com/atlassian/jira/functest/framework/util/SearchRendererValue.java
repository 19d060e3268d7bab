// Stand-in for the outside functional-test library: only the members this suite calls, working on Jersey 1.
package com.atlassian.jira.functest.framework.util;

/** How one searcher renders for a query: its editor and view HTML. */
public class SearchRendererValue {
    public String name;
    public String jql;
    public String viewHtml;
    public String editHtml;
    public boolean validSearcher;
    public boolean isShown;
}
