package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

/** Stand-in for the host's atlassian-mail API (Jira/Confluence provide the real one): an outgoing mail server. */
public interface SMTPMailServer {
    void send(Email email) throws MailException;
}
