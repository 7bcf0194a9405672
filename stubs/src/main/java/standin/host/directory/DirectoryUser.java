package standin.host.directory;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

/**
 * Stand-in host (not Jira or Confluence): one user of the directory file, seen as a Crowd user, a
 * Jira ApplicationUser, a Confluence user and a SAL profile alike. Equal when the keys are.
 */
public final class DirectoryUser implements com.atlassian.crowd.embedded.api.User, ApplicationUser, ConfluenceUser, UserProfile {
    private final String name;
    private final String key;
    private final String displayName;
    private final String email;
    private final String password;
    private final boolean active;
    private final long directoryId;

    DirectoryUser(String name, String key, String displayName, String email, String password, boolean active, long directoryId) {
        this.name = name;
        this.key = key;
        this.displayName = displayName;
        this.email = email;
        this.password = password;
        this.active = active;
        this.directoryId = directoryId;
    }

    boolean hasPassword(String candidate) {
        return password != null && password.equals(candidate);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public UserKey getUserKey() {
        return new UserKey(key);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getFullName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return email;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public com.atlassian.crowd.embedded.api.User getDirectoryUser() {
        // Returns this same object, because it is itself a Crowd user, whereas Jira's own
        // application users wrap a separate Crowd user.
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DirectoryUser && ((DirectoryUser) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + key + ")";
    }
}
