// Own class: a mailbox on the test mail server (address, login, password).
package it.com.tormevex.servicedesk.util;

public class MailAccount {
    private final String email;
    private final String username;
    private final String password;

    public MailAccount(String email, String username, String password) {
        this.email = email;
        this.username = username;
        this.password = password;
    }

    public String getEmail() { return email; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
