/*
 * Holds a ready-made recipient, subject, body and MIME type; send looks up the container's
 * mailServerManager and throws MailException when no default SMTP server exists.
 */
package com.atlassian.confluence.mail.template;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.spring.container.ContainerManager;

/** Stand-in for the host's Confluence API (Confluence provides the real one): a mail sent through Confluence's default mail server. */
public class ConfluenceMailQueueItem implements MailQueueItem {
    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public void send() throws MailException {
        MailServerManager manager = (MailServerManager) ContainerManager.getComponent("mailServerManager");
        SMTPMailServer server = manager == null ? null : manager.getDefaultSMTPMailServer();
        if (server == null) {
            throw new MailException("No default SMTP mail server is set up");
        }
        server.send(new Email(to).setSubject(subject).setBody(body).setMimeType(mimeType));
    }
}
