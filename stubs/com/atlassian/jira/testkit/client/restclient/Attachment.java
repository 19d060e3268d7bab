// Stand-in for the outside test-kit library: only the members this suite calls.
package com.atlassian.jira.testkit.client.restclient;

/** An attachment as the REST API shows it. */
public class Attachment {
    public String id;
    public String filename;
    public String content;
    public String mimeType;
    public long size;
}
