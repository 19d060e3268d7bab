// Stand-in for the outside library com.atlassian.plugin.connect: only the members this suite calls.
package com.atlassian.plugin.connect.modules.beans;

/** Whether a module URL is relative to the add-on, the product, or a page of the add-on. */
public enum AddonUrlContext {
    addon, product, page
}
