/*
 * Sends one message through MailSender to an in-process GreenMail SMTP server that requires login.
 * It then checks the subject, body and first recipient of the message the server received.
 */
package com.valnera.crash;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class MailSenderTest {
    @Test
    public void sendsMailOverSmtpWithLogin() throws Exception {
        // Port 0 lets the server pick a free port, which is read back with getSmtp().getPort() for
        // the sender.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // The user's login and password must match the credentials later passed to sendEmail.
        server.setUser("sender@test.local", "sender", "secret");
        server.start();
        try {
            MailSender sender = new MailSender("127.0.0.1", String.valueOf(server.getSmtp().getPort()));
            sender.setMessage("sender@test.local", "crash 1.13", "versionName=1.13\ntrace");
            sender.setRecipients(new String[]{"reports@test.local"});
            sender.sendEmail("sender", "secret");

            MimeMessage[] got = server.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals("crash 1.13", got[0].getSubject());
            // Line endings are changed from CRLF to LF and the text is trimmed before comparing,
            // since SMTP transport may alter them.
            assertEquals("versionName=1.13\ntrace", String.valueOf(got[0].getContent()).replace("\r\n", "\n").trim());
            assertEquals("reports@test.local", got[0].getRecipients(Message.RecipientType.TO)[0].toString());
        } finally {
            // The server is stopped in finally so a failed assertion does not leave its port open.
            server.stop();
        }
    }
}
