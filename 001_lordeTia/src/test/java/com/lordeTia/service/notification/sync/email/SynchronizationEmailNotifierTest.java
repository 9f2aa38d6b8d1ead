/*
 * Sends a failed-synchronization mail through the notifier to a one-shot SMTP server on the
 * loopback interface. It checks the recipient, subject, link to the run's log and log excerpt in
 * what that server received. A parent Spring context carries the mail properties and the base-URL
 * beans, and a child XML context defines the mail service. The notifier is then wired by setters.
 * The server runs on another thread, so the test thread can send while it listens.
 */
package com.lordeTia.service.notification.sync.email;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.notification.NotificationEvent;
import com.lordeTia.domain.notification.NotificationType;
import com.lordeTia.service.mail.LordeTiaMailService;
import com.lordeTia.service.notification.Receiver;
import com.lordeTia.service.notification.impl.MailProperties;
import com.lordeTia.service.notification.impl.MailPropertiesBuilderImpl;
import com.lordeTia.service.notification.sync.SynchronizationNotification;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.util.context.BaseUrlProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

class SynchronizationEmailNotifierTest {

    @Test
    void failedSynchronizationMailReachesTheSmtpServerWithSubjectLinkAndExcerpt() throws Exception {
        // Port 0 picks a free port, with a backlog of 1 and a loopback-only bind. The try closes
        // the socket even when an assertion fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept blocks, so it runs asynchronously. The result is collected later with a
            // timeout.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> receiveOneMail(server));

            GenericApplicationContext parent = new GenericApplicationContext();
            // addFirst puts these values ahead of any other property source, so the mail host and
            // port point at the local server.
            parent.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                    "lordetia.mail.server.host", "127.0.0.1",
                    "lordetia.mail.server.port", String.valueOf(server.getLocalPort()),
                    "lordetia.mail.server.auth", "false",
                    "lordetia.mail.socketFactory.class", "javax.net.ssl.SSLSocketFactory",
                    "lordetia.mail.sender", "lordetia@example.com")));
            // A plain GenericApplicationContext does not process annotations such as injection
            // points by itself. This registers the processors for the beans added below.
            AnnotationConfigUtils.registerAnnotationConfigProcessors(parent);
            Properties urlProperties = new Properties();
            urlProperties.setProperty("lordeTia.scheme", "http");
            urlProperties.setProperty("lordeTia.host", "localhost");
            urlProperties.setProperty("lordeTia.port", "8080");
            parent.registerBean("propertiesFactory", Properties.class, () -> urlProperties);
            parent.registerBean(BaseUrlProvider.class);
            parent.registerBean(MailPropertiesBuilderImpl.class);
            // The parent is refreshed before the child is created, so the XML definitions can
            // resolve its beans and properties.
            parent.refresh();
            GenericXmlApplicationContext mailContext = new GenericXmlApplicationContext();
            mailContext.setParent(parent);
            // The mail service bean comes from this XML file, with the parent's environment behind
            // its placeholders.
            mailContext.load("classpath:lordeTia-notifications.xml");
            mailContext.refresh();

            MailProperties mailProperties = new MailProperties();
            // MailProperties reads the parent's environment through a PropertiesAccessorImpl set
            // by reflection.
            ReflectionTestUtils.setField(mailProperties, "propertiesAccessor", new PropertiesAccessorImpl(parent.getEnvironment()));
            SynchronizationEmailNotifier notifier = new SynchronizationEmailNotifier();
            notifier.setMailService(mailContext.getBean("embeddedLordeTiaMailService", LordeTiaMailService.class));
            notifier.setMailProperties(mailProperties);
            notifier.setMailSendingEnabled(true);

            // Synchronization id 7 and logId 3 below form the expected link
            // "/synchronization/7/history/3/log".
            SynchronizationNotification notification = new SynchronizationNotification(7L, "failedSynchronization",
                    List.of(NotificationEvent.STATE_CHANGE));
            notification.setParam("synchronizationName", "incident");
            notification.setParam("tableName", "incident");
            notification.setParam("logId", 3L);
            notification.setParam("logExcerpt", "ORA-00942: table or view does not exist");
            // The receiver's address becomes the RCPT TO line that the server records.
            notifier.sendNotification(notification, new Receiver(NotificationType.EMAIL, "admin@example.com"));

            // Waits at most 20 seconds for the server thread. get throws a TimeoutException if no
            // session ends in time.
            String mail = received.get(20, TimeUnit.SECONDS);
            assertTrue(mail.contains("RCPT TO:<admin@example.com>"), mail);
            // The subject carries the synchronizationName parameter, "incident".
            assertTrue(mail.contains("Subject: Synchronization incident failed"), mail);
            assertTrue(mail.contains("http://localhost:8080/synchronization/7/history/3/log"), mail);
            assertTrue(mail.contains("ORA-00942: table or view does not exist"), mail);
            // The child context is closed before its parent.
            mailContext.close();
            parent.close();
        }
    }

    /**
     * Plays an SMTP server for one session and returns the commands and the message as received.
     */
    private static String receiveOneMail(ServerSocket server) {
        // Collects every line the client sends, commands and message body alike, one per line.
        StringBuilder session = new StringBuilder();
        try (Socket socket = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // An SMTP client waits for the 220 greeting before it sends anything.
            out.print("220 test\r\n");
            out.flush();
            // True between DATA and the line holding a single ".". Inside it, lines are message
            // content and get no reply.
            boolean data = false;
            // readLine returns null when the client closes the connection, which also ends the
            // loop.
            for (String line; (line = in.readLine()) != null; ) {
                session.append(line).append('\n');
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        // The lone "." ends the message, which is acknowledged with 250.
                        out.print("250 queued\r\n");
                        out.flush();
                    }
                } else if (line.startsWith("DATA")) {
                    // 354 tells the client to send the message.
                    data = true;
                    out.print("354 go on\r\n");
                    out.flush();
                } else if (line.startsWith("QUIT")) {
                    // 221 answers QUIT, and break ends the session.
                    out.print("221 bye\r\n");
                    out.flush();
                    break;
                } else {
                    // Any other command, such as EHLO, MAIL FROM or RCPT TO, gets a single 250
                    // line. An EHLO answered this way lists no extensions.
                    out.print("250 ok\r\n");
                    out.flush();
                }
            }
        } catch (Exception e) {
            // The exception text is appended to the session, so a failing assertion prints it with
            // what was received.
            session.append(e);
        }
        return session.toString();
    }
}
