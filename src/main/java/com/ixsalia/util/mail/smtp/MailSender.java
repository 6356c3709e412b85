/*
 * Sends a plain-text mail with optional file attachments over SMTP and returns whether it
 * succeeded. The server comes from the ixsalia.smtp system property when that is set, and from
 * HOST otherwise; it is read as a host with an optional port. The message is multipart: a UTF-8
 * text part comes first, then one part for each attachment path. Transport.send delivers it
 * synchronously, so the calling thread blocks until delivery finishes or fails.
 */
package com.ixsalia.util.mail.smtp;

import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 通过应用的发信服务器（SMTP）发送带附件的邮件，例如导出的商品资料。
 * <p>
 * 发信服务器为 {@link #HOST}；系统属性 {@link #SMTP_PROPERTY}（"主机:端口"）设置后改用它
 * （测试和启动器用它指向本地的服务器替身）。
 */
public class MailSender {
    private static final String TAG = "MailSender";
    /** 改用另一台发信服务器，如 "127.0.0.1:2525" */
    public static final String SMTP_PROPERTY = "ixsalia.smtp";
    private static final String HOST = "smtp.vendor.example:25";
    private static final String FROM = "pos@vendor.example";

    private MailSender() {
    }

    /**
     * @param attachments 附件的文件路径，可以为 null
     * @return 发送成功
     */
    public static boolean send(String[] to, String subject, String body, String[] attachments) {
        String[] server = System.getProperty(SMTP_PROPERTY, HOST).split(":");
        Properties properties = new Properties();
        properties.put("mail.smtp.host", server[0]);
        properties.put("mail.smtp.port", server.length > 1 ? server[1] : "25");
        // Times in milliseconds: 15 s to connect, and 30 s for each socket read.
        properties.put("mail.smtp.connectiontimeout", "15000");
        properties.put("mail.smtp.timeout", "30000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(FROM));
            for (String address : to) {
                // Each address becomes a TO recipient. An address InternetAddress cannot parse
                // throws AddressException, which is a MessagingException, so send returns false.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
            }
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());
            Multipart content = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            content.addBodyPart(text);
            if (attachments != null) {
                for (String path : attachments) {
                    MimeBodyPart file = new MimeBodyPart();
                    file.setDataHandler(new DataHandler(new FileDataSource(path)));
                    // The file name is MIME-encoded as UTF-8 with Base64 ("B"), so names with
                    // non-ASCII characters survive in the header.
                    file.setFileName(MimeUtility.encodeText(new File(path).getName(), "UTF-8", "B"));
                    content.addBodyPart(file);
                }
            }
            message.setContent(content);
            Transport.send(message);
            return true;
        } catch (MessagingException | java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "send failed", e);
            return false;
        }
    }
}
