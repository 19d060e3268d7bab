/*
 * Fixed username and password pairs for known test accounts. In each pair the first element is the
 * username and the second the password.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.jira.util.lang.Pair;

public class CommonUsers {
    public final static Pair<String,String> RonaldUser= Pair.strictPairOf("ronald", "ronald");
    public final static Pair<String,String> PatriciaUser = Pair.strictPairOf("patricia", "patricia");
    public final static Pair<String,String> AshtonUser = Pair.strictPairOf("ashton", "ashton");
    public final static Pair<String,String> AdminUser = Pair.strictPairOf("admin", "admin");
}
