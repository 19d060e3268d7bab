/*
 * Holds the four values of a sign-up form as final fields, exposed to Jackson through getters.
 */
package it.com.tormevex.servicedesk.backdoor.model;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class SignupRequest
{
    private final String email;
    private final String fullname;
    /**
     * Kept as a plain String and returned unchanged by getPassword, so it appears as is in the
     * serialized JSON.
     */
    private final String password;
    private final String secondaryEmail;

    public SignupRequest(final String email, final String fullname, final String password, final String secondaryEmail)
    {
        this.email = email;
        this.fullname = fullname;
        this.password = password;
        this.secondaryEmail = secondaryEmail;
    }

    public String getEmail()
    {
        return email;
    }

    public String getFullname()
    {
        return fullname;
    }

    public String getPassword()
    {
        return password;
    }

    public String getSecondaryEmail()
    {
        return secondaryEmail;
    }
}
