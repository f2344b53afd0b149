/*
 * Builds and sends one plain-text mail through the SMTP host and port given at construction.
 * setMessage and setRecipients must both be called before sendEmail, which reads those fields to
 * build the message, then logs in with the given user and password and sends to every recipient.
 */
package com.valnera.crash;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail over SMTP with login.
 */
public class MailSender {
    private final String mHost;
    private final String mPort;
    private String mFrom;
    private String mSubject;
    private String mBody;
    private String[] mRecipients;

    public MailSender(String host, String port) {
        mHost = host;
        mPort = port;
    }

    public void setMessage(String from, String subject, String body) {
        mFrom = from;
        mSubject = subject;
        mBody = body;
    }

    public void setRecipients(String[] recipients) {
        mRecipients = recipients;
    }

    public void sendEmail(String user, String password) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", mHost);
        properties.put("mail.smtp.port", mPort);
        properties.put("mail.smtp.auth", "true");
        // Session.getInstance builds a new session from these properties on each send rather than
        // sharing a default one.
        Session session = Session.getInstance(properties);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(mFrom));
        // Each recipient string is parsed into an InternetAddress; a malformed one throws an
        // AddressException, a MessagingException, before any connection is made.
        InternetAddress[] addresses = new InternetAddress[mRecipients.length];
        for (int i = 0; i < mRecipients.length; i++) {
            addresses[i] = new InternetAddress(mRecipients[i]);
        }
        message.setRecipients(Message.RecipientType.TO, addresses);
        message.setSubject(mSubject, "UTF-8");
        message.setText(mBody, "UTF-8");

        Transport transport = session.getTransport("smtp");
        try {
            // The port string is parsed here, so a non-numeric port throws NumberFormatException
            // before login.
            transport.connect(mHost, Integer.parseInt(mPort), user, password);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            // Runs whether login or sending failed, so the transport is closed either way.
            transport.close();
        }
    }
}
