package com.atlassian.mail.server;

/** Stand-in for the host's atlassian-mail API (Jira/Confluence provide the real one): the host's mail servers. */
public interface MailServerManager {
    /** The default outgoing mail server, or null when none is set up. */
    SMTPMailServer getDefaultSMTPMailServer();
}
