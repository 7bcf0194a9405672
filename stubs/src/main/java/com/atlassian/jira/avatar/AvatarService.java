package com.atlassian.jira.avatar;

import java.net.URI;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's Jira API (Jira provides the real one): where users' avatar pictures are. */
public interface AvatarService {
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size);
}
