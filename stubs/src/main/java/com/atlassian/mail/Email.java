/*
 * Holds an e-mail's recipient, subject, body, MIME type (plain text unless set) and multipart
 * content; each setter returns this, so calls chain.
 */
package com.atlassian.mail;

import javax.mail.Multipart;

/** Stand-in for the host's atlassian-mail API (Jira/Confluence provide the real one): an e-mail to send. */
public class Email {
    private final String to;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private Multipart multipart;

    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public Email setMultipart(Multipart multipart) {
        this.multipart = multipart;
        return this;
    }
}
