package standin.host.directory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import standin.host.HostContext;

/** Stand-in host (not Jira or Confluence): SAL's user manager over the directory; the remote user is the one logged in on this request. */
public final class SalUserManager implements UserManager {
    private final UserDirectory directory;

    public SalUserManager(UserDirectory directory) {
        this.directory = directory;
    }

    @Override
    public UserKey getRemoteUserKey() {
        UserProfile user = getRemoteUser();
        return user == null ? null : user.getUserKey();
    }

    @Override
    public UserProfile getRemoteUser() {
        return directory.user(HostContext.remoteUser());
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return directory.user(username);
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : directory.userByKey(userKey.getStringValue());
    }

    /**
     * Admin here means only membership, direct or nested, of the file's administrators group,
     * whereas the hosts' own SAL managers judge isAdmin by their admin permissions.
     */
    @Override
    public boolean isAdmin(UserKey userKey) {
        return userKey != null && directory.isAdmin(directory.userByKey(userKey.getStringValue()));
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        return userKey != null && directory.isMember(directory.userByKey(userKey.getStringValue()), group);
    }

    @Override
    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        String start = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        int skipped = 0;
        for (DirectoryGroup group : directory.groups()) {
            if (maxResults >= 0 && names.size() >= maxResults) {
                break;
            }
            if (group.getName().toLowerCase(Locale.ROOT).startsWith(start) && skipped++ >= startIndex) {
                names.add(group.getName());
            }
        }
        return names;
    }
}
