// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.Content;

/** Creates content on the wiki. */
public interface ContentService {
    Content create(Content content);
}
