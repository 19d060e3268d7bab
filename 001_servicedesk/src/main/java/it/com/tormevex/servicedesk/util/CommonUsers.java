/*
 * Username and password pairs for four test accounts; each password equals its username, and every
 * pair is built with strictPairOf.
 */
package it.com.tormevex.servicedesk.util;

import com.atlassian.jira.util.lang.Pair;

/**
 * Common users used in tests.
 */
public class CommonUsers {
    public static final Pair<String, String> RonaldUser = Pair.strictPairOf("ronald","ronald");
    public static final Pair<String, String> PatriciaUser = Pair.strictPairOf("patricia", "patricia");
    public static final Pair<String, String> AshtonUser = Pair.strictPairOf("ashton", "ashton");
    public static final Pair<String, String> AdminUser = Pair.strictPairOf("admin", "admin");
}
