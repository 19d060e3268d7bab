// Stand-in for the outside library com.atlassian.confluence.api: only the members this suite calls.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.Space;

import java.util.Optional;

/** Finds, creates and deletes spaces on the wiki. */
public interface SpaceService {
    SpaceFinder find();

    Space create(Space space, boolean privateSpace);

    void delete(Space space);

    interface SpaceFinder {
        SpaceFinder withKeys(String... keys);

        Optional<Space> fetchOne();
    }
}
