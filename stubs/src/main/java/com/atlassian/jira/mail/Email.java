package com.atlassian.jira.mail;

/** Stand-in for the host's Jira API (Jira provides the real one): an e-mail sent through Jira's mail server. */
public class Email extends com.atlassian.mail.Email {
    public Email(String to) {
        super(to);
    }
}
