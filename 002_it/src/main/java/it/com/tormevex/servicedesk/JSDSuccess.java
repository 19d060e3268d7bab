/*
 * Single-constant enum; success() always returns the same shared VALUE instance.
 */
package it.com.tormevex.servicedesk;

public enum JSDSuccess {
    VALUE;

    public static JSDSuccess success() {
        return VALUE;
    }
}
