// Stand-in for the outside library com.atlassian.mail (options): only the members this suite calls.
package com.atlassian.mail.options;

/** How MailUtils.getBody picks and treats a message body. */
public final class GetBodyOptions {
    /** Turns an HTML body into the text to return. */
    @FunctionalInterface
    public interface HtmlConverter {
        String convert(String html);
    }

    /** The text part first, whitespace kept as it is. */
    public static final GetBodyOptions PREFER_TEXT_BODY_NO_STRIP_WHITESPACE = new GetBodyOptions(false, false, null);

    private final boolean preferHtmlPart;
    private final boolean stripWhitespace;
    private final HtmlConverter htmlConverter;

    private GetBodyOptions(boolean preferHtmlPart, boolean stripWhitespace, HtmlConverter htmlConverter) {
        this.preferHtmlPart = preferHtmlPart;
        this.stripWhitespace = stripWhitespace;
        this.htmlConverter = htmlConverter;
    }

    /** Prefers the text part, strips trailing whitespace, turns HTML into its text. */
    public static Builder builder() { return new Builder(); }

    public boolean isPreferHtmlPart() { return preferHtmlPart; }

    public boolean isStripWhitespace() { return stripWhitespace; }

    /** null: the HTML's text content. */
    public HtmlConverter getHtmlConverter() { return htmlConverter; }

    public static final class Builder {
        private boolean preferHtmlPart;
        private HtmlConverter htmlConverter;

        private Builder() {}

        public Builder preferHtmlPart() {
            preferHtmlPart = true;
            return this;
        }

        public Builder setHtmlConverter(HtmlConverter htmlConverter) {
            this.htmlConverter = htmlConverter;
            return this;
        }

        public GetBodyOptions build() { return new GetBodyOptions(preferHtmlPart, true, htmlConverter); }
    }
}
