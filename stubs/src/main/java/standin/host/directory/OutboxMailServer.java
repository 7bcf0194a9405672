package standin.host.directory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

/**
 * Stand-in host (not Jira or Confluence): the default mail server, which appends each sent mail to
 * &lt;dataDir&gt;/outbox.txt as "To:", "Subject:", "Content-Type:" lines, a blank line, the body and a
 * line of dashes.
 */
public final class OutboxMailServer implements MailServerManager, SMTPMailServer {
    private final File outbox;

    public OutboxMailServer(File dataDir) {
        this.outbox = new File(dataDir, "outbox.txt");
    }

    public File outbox() {
        return outbox;
    }

    /**
     * Always this server, where a host's mail server manager gives null until an SMTP server has
     * been configured.
     */
    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return this;
    }

    /**
     * Unlike a real SMTP mail server, nothing is delivered: the mail is only appended to
     * outbox.txt, with a Date line written ahead of the To line.
     */
    @Override
    public synchronized void send(Email email) throws MailException {
        if (email.getTo() == null || email.getTo().isEmpty()) {
            throw new MailException("The mail has no recipient");
        }
        StringBuilder body = new StringBuilder();
        String contentType = email.getMimeType();
        try {
            Multipart multipart = email.getMultipart();
            if (multipart != null) {
                for (int i = 0; i < multipart.getCount(); i++) {
                    BodyPart part = multipart.getBodyPart(i);
                    contentType = part.getContentType();
                    body.append(part.getContent());
                }
            } else if (email.getBody() != null) {
                body.append(email.getBody());
            }
        } catch (MessagingException | IOException e) {
            throw new MailException("Cannot read the mail's body", e);
        }
        if (outbox.getParentFile() != null) {
            outbox.getParentFile().mkdirs();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
            out.write("Date: " + new Date() + "\nTo: " + email.getTo() + "\nSubject: " + email.getSubject()
                    + "\nContent-Type: " + contentType + "\n\n" + body + "\n----\n");
        } catch (IOException e) {
            throw new MailException("Cannot write to " + outbox, e);
        }
    }
}
