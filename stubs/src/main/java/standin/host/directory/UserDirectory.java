package standin.host.directory;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.google.common.io.Resources;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in host (not Jira or Confluence): the one in-memory user directory, loaded from the directory
 * file. Names are looked up ignoring case; group members include those of nested groups, transitively.
 * Membership changes stay in memory and are refused where a directory does not allow updates.
 */
public final class UserDirectory {
    private static final Comparator<DirectoryUser> BY_NAME = Comparator.comparing(u -> u.getName().toLowerCase(Locale.ROOT));

    /** A user directory of the file; one that does not allow updates allows no operations. */
    static final class Dir implements Directory {
        final long id;
        final String name;
        final boolean allowsUpdates;

        Dir(long id, String name, boolean allowsUpdates) {
            this.id = id;
            this.name = name;
            this.allowsUpdates = allowsUpdates;
        }

        /**
         * A real Crowd directory can allow any configured subset of operation types; here the set
         * is all or nothing, following the file's allowsUpdates flag.
         */
        @Override
        public Set<OperationType> getAllowedOperations() {
            return allowsUpdates ? EnumSet.allOf(OperationType.class) : EnumSet.noneOf(OperationType.class);
        }
    }

    private static final class GroupEntry {
        final DirectoryGroup group;
        final Set<String> userKeys = new LinkedHashSet<>();
        final Set<String> childGroups = new LinkedHashSet<>();

        GroupEntry(DirectoryGroup group) {
            this.group = group;
        }
    }

    private final Map<Long, Dir> directories = new LinkedHashMap<>();
    private final Map<String, DirectoryUser> usersByName = new LinkedHashMap<>();
    private final Map<String, DirectoryUser> usersByKey = new LinkedHashMap<>();
    private final Map<String, GroupEntry> groups = new LinkedHashMap<>();
    private final String administratorsGroup;
    private final JSONObject hostLicense;

    public UserDirectory(JSONObject data) {
        JSONArray dirs = data.getJSONArray("directories");
        for (int i = 0; i < dirs.length(); i++) {
            JSONObject d = dirs.getJSONObject(i);
            directories.put(d.getLong("id"), new Dir(d.getLong("id"), d.getString("name"), d.getBoolean("allowsUpdates")));
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            DirectoryUser user = new DirectoryUser(u.getString("name"), u.getString("key"), u.getString("displayName"),
                    u.optString("email", null), u.optString("password", null), u.optBoolean("active", true),
                    knownDirectory(u.getLong("directoryId")));
            if (usersByName.put(lower(user.getName()), user) != null || usersByKey.put(user.getKey(), user) != null) {
                throw new IllegalArgumentException("Duplicate user name or key: " + user);
            }
        }
        JSONArray groupArray = data.getJSONArray("groups");
        for (int i = 0; i < groupArray.length(); i++) {
            JSONObject g = groupArray.getJSONObject(i);
            DirectoryGroup group = new DirectoryGroup(g.getString("name"), knownDirectory(g.getLong("directoryId")));
            if (groups.put(lower(group.getName()), new GroupEntry(group)) != null) {
                throw new IllegalArgumentException("Duplicate group: " + group);
            }
        }
        for (int i = 0; i < groupArray.length(); i++) {
            JSONObject g = groupArray.getJSONObject(i);
            GroupEntry entry = groups.get(lower(g.getString("name")));
            JSONArray members = g.optJSONArray("users");
            for (int j = 0; members != null && j < members.length(); j++) {
                DirectoryUser user = user(members.getString(j));
                if (user == null) {
                    throw new IllegalArgumentException("Unknown user " + members.getString(j) + " in group " + entry.group);
                }
                entry.userKeys.add(user.getKey());
            }
            JSONArray children = g.optJSONArray("groups");
            for (int j = 0; children != null && j < children.length(); j++) {
                if (!groups.containsKey(lower(children.getString(j)))) {
                    throw new IllegalArgumentException("Unknown group " + children.getString(j) + " in group " + entry.group);
                }
                entry.childGroups.add(lower(children.getString(j)));
            }
        }
        administratorsGroup = data.getString("administratorsGroup");
        hostLicense = data.getJSONObject("hostLicense");
    }

    /** Reads a directory file (UTF-8 JSON). */
    public static UserDirectory load(URL file) {
        try {
            return new UserDirectory(new JSONObject(Resources.toString(file, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the directory file " + file, e);
        }
    }

    private long knownDirectory(long id) {
        if (!directories.containsKey(id)) {
            throw new IllegalArgumentException("Unknown directory id " + id);
        }
        return id;
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    JSONObject hostLicense() {
        return hostLicense;
    }

    /** The user with this name (ignoring case), or null. */
    public synchronized DirectoryUser user(String name) {
        return name == null ? null : usersByName.get(lower(name));
    }

    public synchronized DirectoryUser userByKey(String key) {
        return key == null ? null : usersByKey.get(key);
    }

    /** All users, sorted by name. */
    public synchronized List<DirectoryUser> users() {
        List<DirectoryUser> all = new ArrayList<>(usersByName.values());
        all.sort(BY_NAME);
        return all;
    }

    /** The group with this name (ignoring case), or null. */
    public synchronized DirectoryGroup group(String name) {
        GroupEntry entry = name == null ? null : groups.get(lower(name));
        return entry == null ? null : entry.group;
    }

    /** All groups, sorted by name. */
    public synchronized List<DirectoryGroup> groups() {
        List<DirectoryGroup> all = new ArrayList<>();
        for (GroupEntry entry : groups.values()) {
            all.add(entry.group);
        }
        all.sort(Comparator.comparing(g -> lower(g.getName())));
        return all;
    }

    public synchronized Dir directory(long id) {
        return directories.get(id);
    }

    /** Direct members of the group, sorted by name; empty for an unknown group. */
    public synchronized List<DirectoryUser> directMembers(String groupName) {
        GroupEntry entry = groupName == null ? null : groups.get(lower(groupName));
        return entry == null ? Collections.<DirectoryUser>emptyList() : usersOf(Collections.singleton(entry));
    }

    /** Members of the group, direct and through nested groups, sorted by name; empty for an unknown group. */
    public synchronized List<DirectoryUser> members(String groupName) {
        return usersOf(withNested(groupName));
    }

    /** User names of members() in the same order. */
    public List<String> memberNames(String groupName) {
        List<String> names = new ArrayList<>();
        for (DirectoryUser user : members(groupName)) {
            names.add(user.getName());
        }
        return names;
    }

    /** True when the user is a member of the group, directly or through nested groups. */
    public synchronized boolean isMember(DirectoryUser user, String groupName) {
        if (user == null) {
            return false;
        }
        for (GroupEntry entry : withNested(groupName)) {
            if (entry.userKeys.contains(user.getKey())) {
                return true;
            }
        }
        return false;
    }

    public boolean isAdmin(DirectoryUser user) {
        return isMember(user, administratorsGroup);
    }

    /** Adds a direct membership; false when it was there already. */
    public synchronized boolean addMember(String userName, String groupName)
            throws UserNotFoundException, GroupNotFoundException, OperationNotPermittedException {
        GroupEntry entry = changeableMembership(userName, groupName);
        return entry.userKeys.add(user(userName).getKey());
    }

    /** Removes a direct membership; false when there was none. */
    public synchronized boolean removeMember(String userName, String groupName)
            throws UserNotFoundException, GroupNotFoundException, OperationNotPermittedException {
        GroupEntry entry = changeableMembership(userName, groupName);
        return entry.userKeys.remove(user(userName).getKey());
    }

    private GroupEntry changeableMembership(String userName, String groupName)
            throws UserNotFoundException, GroupNotFoundException, OperationNotPermittedException {
        DirectoryUser user = user(userName);
        if (user == null) {
            throw new UserNotFoundException("User <" + userName + "> does not exist");
        }
        GroupEntry entry = groupName == null ? null : groups.get(lower(groupName));
        if (entry == null) {
            throw new GroupNotFoundException("Group <" + groupName + "> does not exist");
        }
        for (long id : new long[] {user.getDirectoryId(), entry.group.getDirectoryId()}) {
            Dir dir = directories.get(id);
            if (!dir.allowsUpdates) {
                throw new OperationNotPermittedException("Directory '" + dir.name + "' is read-only: cannot change the membership of "
                        + user.getName() + " in " + entry.group.getName());
            }
        }
        return entry;
    }

    /** The group and every group nested in it, each once; empty for an unknown group. */
    private List<GroupEntry> withNested(String groupName) {
        List<GroupEntry> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        if (groupName != null) {
            todo.add(lower(groupName));
        }
        while (!todo.isEmpty()) {
            String name = todo.poll();
            GroupEntry entry = groups.get(name);
            if (entry != null && seen.add(name)) {
                found.add(entry);
                todo.addAll(entry.childGroups);
            }
        }
        return found;
    }

    private List<DirectoryUser> usersOf(Iterable<GroupEntry> entries) {
        Set<DirectoryUser> users = new LinkedHashSet<>();
        for (GroupEntry entry : entries) {
            for (String key : entry.userKeys) {
                users.add(usersByKey.get(key));
            }
        }
        List<DirectoryUser> sorted = new ArrayList<>(users);
        sorted.sort(BY_NAME);
        return sorted;
    }
}
