// Stand-in for the outside library com.atlassian.confluence.test: only the members this suite calls, working on Jersey 1 and Jackson 1.
package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.sun.jersey.api.client.WebResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MediaType;

/** The content and space resources of the wiki's REST API, as one logged-in user. */
public class ConfluenceRestSession {
    private final WebResource api;

    ConfluenceRestSession(WebResource api) {
        this.api = api;
    }

    /** POST {api}/content */
    public ContentService contentService() {
        return content -> {
            Map<String, Object> json = new HashMap<>();
            json.put("type", content.getType().toString());
            json.put("title", content.getTitle());
            json.put("space", Map.of("key", content.getSpace().getKey()));
            String representation = content.getBodyRepresentation().toString();
            json.put("body", Map.of(representation, Map.of("value", content.getBody(), "representation", representation)));
            Map<?, ?> created = post(api.path("content"), json);
            return Content.builder()
                    .id(new ContentId(Long.parseLong(String.valueOf(created.get("id")))))
                    .title((String) created.get("title"))
                    .type(ContentType.valueOf(String.valueOf(created.get("type")).toUpperCase()))
                    .space(content.getSpace())
                    .body(content.getBody(), content.getBodyRepresentation())
                    .build();
        };
    }

    /** GET {api}/space?spaceKey=..., POST {api}/space (or space/_private), DELETE {api}/space/{key} */
    public SpaceService spaceService() {
        return new SpaceService() {
            @Override
            public SpaceFinder find() {
                return new SpaceFinder() {
                    private WebResource query = api.path("space");

                    @Override
                    public SpaceFinder withKeys(String... keys) {
                        for (String key : keys) {
                            query = query.queryParam("spaceKey", key);
                        }
                        return this;
                    }

                    @Override
                    public Optional<Space> fetchOne() {
                        List<?> results = (List<?>) query.queryParam("limit", "1").accept(MediaType.APPLICATION_JSON_TYPE).get(Map.class).get("results");
                        return results.isEmpty() ? Optional.empty() : Optional.of(toSpace((Map<?, ?>) results.get(0)));
                    }
                };
            }

            @Override
            public Space create(Space space, boolean privateSpace) {
                Map<String, Object> json = new HashMap<>();
                json.put("key", space.getKey());
                json.put("name", space.getName());
                if (space.getDescription() != null) {
                    String representation = space.getDescriptionRepresentation().toString();
                    json.put("description", Map.of(representation, Map.of("value", space.getDescription(), "representation", representation)));
                }
                return toSpace(post(privateSpace ? api.path("space").path("_private") : api.path("space"), json));
            }

            @Override
            public void delete(Space space) {
                // The response is dropped and nothing is returned, whereas the library's delete
                // returns the long task the wiki starts to remove the space. So this call may
                // return before the space is gone.
                api.path("space").path(space.getKey()).accept(MediaType.APPLICATION_JSON_TYPE).delete();
            }
        };
    }

    private static Map<?, ?> post(WebResource resource, Map<String, Object> json) {
        return resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE).post(Map.class, json);
    }

    private static Space toSpace(Map<?, ?> json) {
        Object type = json.get("type");
        return Space.builder()
                .key((String) json.get("key"))
                .name((String) json.get("name"))
                .type(type == null ? null : SpaceType.valueOf(type.toString().toUpperCase()))
                .build();
    }
}
