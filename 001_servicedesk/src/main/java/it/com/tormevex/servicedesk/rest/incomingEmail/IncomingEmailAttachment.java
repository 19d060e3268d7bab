// Own model: a file attached to an email the incoming email backdoor receives.
package it.com.tormevex.servicedesk.rest.incomingEmail;

/**
 * A value holder: the four final fields are set once in the constructor and only read afterwards.
 * No argument is checked, so any of them may be null.
 */
public class IncomingEmailAttachment {
    private final String filename;
    private final String contentType;
    private final String contentId;
    private final String content;

    public IncomingEmailAttachment(String filename, String contentType, String contentId, String content) {
        this.filename = filename;
        this.contentType = contentType;
        this.contentId = contentId;
        this.content = content;
    }

    public String getFilename() { return filename; }
    public String getContentType() { return contentType; }
    public String getContentId() { return contentId; }
    public String getContent() { return content; }
}
