package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** Stand-in for the host's Confluence API (Confluence provides the real one): a Confluence user. */
public interface ConfluenceUser extends User {
}
