// Page object support (own code): the customer portal's addresses, from a portal id or key given bare or in an Option.
package com.atlassian.servicedesk.pageobjects;

import java.util.Iterator;

public final class Portals {
    private Portals() {
    }

    /** The value itself, or the content of an Option (any Iterable), or null for an empty one. */
    public static String idOf(Object portal) {
        if (portal instanceof Iterable) {
            Iterator<?> content = ((Iterable<?>) portal).iterator();
            return content.hasNext() ? String.valueOf(content.next()) : null;
        }
        return portal == null ? null : String.valueOf(portal);
    }

    /** /servicedesk/customer/portal/ID for a numeric id, /servicedesk/customer/KEY for a key, the help center without one. */
    public static String path(Object portal) {
        String id = idOf(portal);
        if (id == null || id.isEmpty()) {
            return "/servicedesk/customer/portals";
        }
        return "/servicedesk/customer/" + (id.matches("\\d+") ? "portal/" + id : id);
    }
}
