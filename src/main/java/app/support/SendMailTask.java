/*
 * Sends the password-reset email carrying the verification code over authenticated SMTP on a
 * background thread and reports success as a boolean to a MailCallback. The constructor reads
 * strings and preferences on the calling thread, doInBackground sends the message, and
 * onPostExecute delivers the result on the main thread. The body is sent with the html subtype, so
 * markup in the string is rendered. Preferences.init must have run first.
 */
package app.support;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.mitavel.callrecorder.R;

import config.ViewIdLists;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMailTask extends AsyncTask<Void, Void, Boolean> {

    public interface MailCallback {
        void onResult(boolean result);
    }

    public final MailCallback callback;

    public final String appName;
    public final String senderEmail;
    public final String subject;
    public final String body;

    public SendMailTask(@NonNull Context context, MailCallback callback) {
        this.appName = context.getString(R.string.app_name);
        // The stored security email; it is used as the recipient of the message.
        this.senderEmail = Preferences.getString("security_email", null);
        this.subject = context.getString(R.string.reset_password);
        this.body = context.getString(R.string.reset_password_mail_content, Preferences.getString("verification_code", null));
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... v) {
        Properties props = new Properties();

        // Setup mail server
        props.put("mail.smtp.host", "smtp.gmail.com");
        // Port 465 with an SSL socket factory makes the connection encrypted from the start rather
        // than upgraded later.
        props.put("mail.smtp.socketFactory.port", "465");
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", "465");

        // Mail session that authenticates with the sender account
        try {
            final MimeMessage message = new MimeMessage(Session.getInstance(props, new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    // Credentials for the sending account come from ViewIdLists; the session asks
                    // for them because mail.smtp.auth is true.
                    return new PasswordAuthentication(ViewIdLists.getSenderEmail(), ViewIdLists.getSenderPassword());
                }
            }));
            // The sender's display name is the app name, encoded as UTF-8.
            message.setFrom(new InternetAddress(ViewIdLists.getSenderEmail(), appName, "utf-8"));

            // Set To: header field of the header.
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(senderEmail));

            // Set Subject: header field
            message.setSubject(appName + " - " + subject, "utf-8");

            // Now set the actual message
            message.setText(body, "utf-8", "html");

            // Send message
            Transport.send(message);
        } catch (Exception e) {
            // Any failure, such as a bad address, a rejected login or a network error, is reported
            // only as false.
            return false;
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (callback != null) {
            // A null result is treated as failure.
            callback.onResult(result != null && result);
        }
    }
}
