package com.atlassian.confluence.user.actions;

/** Stand-in for the host's Confluence API (Confluence provides the real one): where a user's profile picture is. */
public class ProfilePictureInfo {
    private final String uriReference;

    public ProfilePictureInfo(String uriReference) {
        this.uriReference = uriReference;
    }

    public String getUriReference() {
        return uriReference;
    }
}
