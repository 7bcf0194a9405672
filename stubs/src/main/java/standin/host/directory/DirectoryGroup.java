package standin.host.directory;

import java.util.Locale;

/** Stand-in host (not Jira or Confluence): one group of the directory file, seen as a Crowd and an atlassian-user group. */
public final class DirectoryGroup implements com.atlassian.crowd.embedded.api.Group, com.atlassian.user.Group {
    private final String name;
    private final long directoryId;

    DirectoryGroup(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DirectoryGroup && ((DirectoryGroup) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
