// Stand-in for the outside library com.atlassian.mail: only the members this suite calls, on javax.mail and jsoup.
package com.atlassian.mail;

import com.atlassian.mail.options.GetBodyOptions;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import org.jsoup.Jsoup;

/** Reads the body of a mail message. */
public final class MailUtils {
    private MailUtils() {}

    /** The text body (else the HTML body as text), with trailing whitespace stripped; null if there is none. */
    public static String getBody(Part message) throws MessagingException {
        return getBody(message, GetBodyOptions.builder().build());
    }

    /**
     * The inline text/plain or text/html part the options prefer, falling back to the other; an HTML body goes
     * through the options' converter. Null when the message has neither.
     */
    public static String getBody(Part message, GetBodyOptions options) throws MessagingException {
        String text = find(message, "text/plain");
        String html = find(message, "text/html");
        String body;
        if (html != null && (options.isPreferHtmlPart() || text == null)) {
            body = options.getHtmlConverter() != null ? options.getHtmlConverter().convert(html) : Jsoup.parse(html).wholeText();
        } else {
            body = text;
        }
        if (body != null && options.isStripWhitespace()) {
            body = body.replaceAll("[ \\t]+(\\r?\\n)", "$1").replaceAll("\\s+$", "");
        }
        return body;
    }

    private static String find(Part part, String mimeType) throws MessagingException {
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) return null;
        try {
            if (part.isMimeType(mimeType)) return String.valueOf(part.getContent());
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    String found = find(multipart.getBodyPart(i), mimeType);
                    if (found != null) return found;
                }
            }
            return null;
        } catch (IOException e) {
            throw new MessagingException("Cannot read mail part", e);
        }
    }
}
