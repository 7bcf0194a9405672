package com.atlassian.mail;

/** Stand-in for the host's atlassian-mail API (Jira/Confluence provide the real one): sending a mail failed. */
public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
