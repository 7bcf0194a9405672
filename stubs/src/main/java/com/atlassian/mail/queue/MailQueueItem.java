package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

/** Stand-in for the host's atlassian-mail API (Jira/Confluence provide the real one): a mail waiting to be sent. */
public interface MailQueueItem {
    String getSubject();

    void send() throws MailException;
}
