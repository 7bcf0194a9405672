package standin.host.directory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;

/**
 * Stand-in host (not Jira or Confluence): Crowd's embedded services over the directory. Searches answer
 * users matching a restriction, and the users of a group (nested members included), sorted by name and paged.
 */
public final class CrowdServices implements CrowdService, CrowdDirectoryService {
    private final UserDirectory directory;

    public CrowdServices(UserDirectory directory) {
        this.directory = directory;
    }

    @Override
    public <T> Iterable<T> search(Query<T> query) {
        List<DirectoryUser> users;
        if (query instanceof QueryBuilder.MembershipQuery
                && ((QueryBuilder.MembershipQuery<T>) query).getEntityDescriptor() == EntityDescriptor.user()
                && ((QueryBuilder.MembershipQuery<T>) query).getParentDescriptor() == EntityDescriptor.group()) {
            users = directory.members(((QueryBuilder.MembershipQuery<T>) query).getParentName());
        } else if (query instanceof QueryBuilder.EntityQuery
                && ((QueryBuilder.EntityQuery<T>) query).getEntityDescriptor() == EntityDescriptor.user()) {
            users = new ArrayList<>();
            for (DirectoryUser user : directory.users()) {
                if (matches(user, ((QueryBuilder.EntityQuery<T>) query).getSearchRestriction())) {
                    users.add(user);
                }
            }
        } else {
            // Only searches for users, or for the users of a group, are answered; group searches
            // and other membership searches, which Crowd's own service supports, throw here.
            throw new UnsupportedOperationException("The stand-in host searches only for users, or users of a group");
        }
        // A query for user names (a String return type), which Crowd answers with names, throws
        // here because only user objects are returned.
        if (!query.getReturnType().isAssignableFrom(DirectoryUser.class)) {
            throw new UnsupportedOperationException("The stand-in host returns users, not " + query.getReturnType());
        }
        List<T> page = new ArrayList<>();
        int end = query.getMaxResults() < 0 ? users.size() : Math.min(users.size(), query.getStartIndex() + query.getMaxResults());
        for (int i = Math.max(0, query.getStartIndex()); i < end; i++) {
            page.add(query.getReturnType().cast(users.get(i)));
        }
        return page;
    }

    private static boolean matches(DirectoryUser user, SearchRestriction restriction) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof Combine.AnyOf) {
            for (SearchRestriction each : ((Combine.AnyOf) restriction).getRestrictions()) {
                if (matches(user, each)) {
                    return true;
                }
            }
            return false;
        }
        if (restriction instanceof TermRestriction && ((TermRestriction<?>) restriction).getMatchMode() == MatchMode.CONTAINS) {
            TermRestriction<?> term = (TermRestriction<?>) restriction;
            String value = term.getProperty() == UserTermKeys.USERNAME ? user.getName()
                    : term.getProperty() == UserTermKeys.DISPLAY_NAME ? user.getDisplayName()
                    : term.getProperty() == UserTermKeys.EMAIL ? user.getEmailAddress() : null;
            return value != null && term.getValue() != null
                    && value.toLowerCase(Locale.ROOT).contains(term.getValue().toString().toLowerCase(Locale.ROOT));
        }
        // Only any-of combinations and "contains" terms are matched, on user name, display name or
        // e-mail and ignoring case; all-of combinations and exact or prefix terms, which Crowd
        // supports, throw here, and a contains term on any other property matches no user.
        throw new UnsupportedOperationException("The stand-in host does not search with " + restriction);
    }

    @Override
    public User getUser(String name) {
        return directory.user(name);
    }

    @Override
    public Group getGroup(String name) {
        return directory.group(name);
    }

    @Override
    public boolean addUserToGroup(User user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException {
        return directory.addMember(user == null ? null : user.getName(), group == null ? null : group.getName());
    }

    @Override
    public boolean removeUserFromGroup(User user, Group group)
            throws GroupNotFoundException, UserNotFoundException, OperationNotPermittedException {
        return directory.removeMember(user == null ? null : user.getName(), group == null ? null : group.getName());
    }

    @Override
    public Directory findDirectoryById(long directoryId) {
        return directory.directory(directoryId);
    }
}
