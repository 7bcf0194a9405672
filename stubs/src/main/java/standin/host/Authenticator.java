package standin.host;

/**
 * Stand-in host (not Jira or Confluence): checks an HTTP Basic log-in against the user directory.
 */
public interface Authenticator {
    /** True when the user exists, is active and the password is theirs. */
    boolean authenticate(String userName, String password);
}
