package standin.host.directory;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import standin.host.HostContext;

/** Stand-in host (not Confluence): Confluence's user accessor and atlassian-user group manager over the directory. */
public final class ConfluenceUserServices implements UserAccessor, GroupManager {
    private final HostContext ctx;
    private final UserDirectory directory;

    public ConfluenceUserServices(HostContext ctx, UserDirectory directory) {
        this.ctx = ctx;
        this.directory = directory;
    }

    @Override
    public List<Group> getGroupsAsList() {
        return new ArrayList<Group>(directory.groups());
    }

    /**
     * Look-ups here never throw EntityException, which the real atlassian-user group manager
     * declares for failed directory look-ups.
     */
    @Override
    public Group getGroup(String groupName) {
        return directory.group(groupName);
    }

    @Override
    public ConfluenceUser getUserByName(String userName) {
        return directory.user(userName);
    }

    @Override
    public ConfluenceUser getUser(String userName) {
        return directory.user(userName);
    }

    @Override
    public boolean exists(String userName) {
        return directory.user(userName) != null;
    }

    @Override
    public boolean isDeactivated(String userName) {
        DirectoryUser user = directory.user(userName);
        return user != null && !user.isActive();
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        DirectoryUser known = user == null ? null : directory.user(user.getName());
        return new ProfilePictureInfo(JiraUserServices.avatarUrl(ctx, known == null ? null : known.getKey(), "small"));
    }

    @Override
    public Pager<String> getMemberNames(Group group) {
        return getMemberNamesAsList(group)::iterator;
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return directory.memberNames(group == null ? null : group.getName());
    }
}
