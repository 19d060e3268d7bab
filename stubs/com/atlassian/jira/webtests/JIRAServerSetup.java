// Stand-in for the outside functional-test library: only the members this suite calls, working on GreenMail.
package com.atlassian.jira.webtests;

import com.icegreen.greenmail.util.ServerSetup;

/** The mail protocols a test mail server offers; ports are chosen free when it starts. */
public class JIRAServerSetup extends ServerSetup {
    public static final JIRAServerSetup SMTP = new JIRAServerSetup(ServerSetup.PROTOCOL_SMTP);
    public static final JIRAServerSetup POP3 = new JIRAServerSetup(ServerSetup.PROTOCOL_POP3);
    public static final JIRAServerSetup IMAP = new JIRAServerSetup(ServerSetup.PROTOCOL_IMAP);
    public static final JIRAServerSetup[] SMTP_POP3_IMAP = {SMTP, POP3, IMAP};

    public JIRAServerSetup(String protocol) {
        super(0, "localhost", protocol);
    }
}
