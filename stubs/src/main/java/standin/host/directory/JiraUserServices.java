package standin.host.directory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import standin.host.HostContext;

/** Stand-in host (not Jira): Jira's group manager, user manager, avatar service and group picker over the directory. */
public final class JiraUserServices implements GroupManager, UserManager, AvatarService, GroupPickerSearchService {
    private final HostContext ctx;
    private final UserDirectory directory;

    public JiraUserServices(HostContext ctx, UserDirectory directory) {
        this.ctx = ctx;
        this.directory = directory;
    }

    @Override
    public Group getGroup(String groupName) {
        return directory.group(groupName);
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        return new ArrayList<ApplicationUser>(directory.members(group == null ? null : group.getName()));
    }

    @Override
    public Collection<ApplicationUser> getDirectUsersInGroup(Group group) {
        return new ArrayList<ApplicationUser>(directory.directMembers(group == null ? null : group.getName()));
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        return directory.memberNames(groupName);
    }

    @Override
    public void addUserToGroup(ApplicationUser user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException {
        directory.addMember(user == null ? null : user.getName(), group == null ? null : group.getName());
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return directory.userByKey(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return directory.user(userName);
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        // The requesting user is ignored here, whereas Jira takes it as the user who views the
        // avatar.
        return URI.create(avatarUrl(ctx, avatarUser == null ? null : avatarUser.getKey(), size.name().toLowerCase(Locale.ROOT)));
    }

    /** baseUrl/standin/avatars/&lt;user key or "default"&gt;?size=&lt;size&gt;, shared with Confluence's profile pictures. */
    static String avatarUrl(HostContext ctx, String userKey, String size) {
        try {
            return (ctx.baseUrl == null ? "" : ctx.baseUrl) + "/standin/avatars/"
                    + URLEncoder.encode(userKey == null ? "default" : userKey, "UTF-8") + "?size=" + size;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Group> findGroups(String query) {
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<Group> found = new ArrayList<>();
        for (DirectoryGroup group : directory.groups()) {
            if (group.getName().toLowerCase(Locale.ROOT).contains(text)) {
                found.add(group);
            }
        }
        return found;
    }
}
