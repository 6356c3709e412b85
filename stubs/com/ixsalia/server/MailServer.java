/*
 * Stands in for the vendor's outgoing mail server (SMTP), which can't be had: the app mails exported
 * product files through it (com.ixsalia.util.mail.smtp.MailSender). It speaks the plain SMTP dialogue on a
 * localhost port and keeps each message it is given (sender, recipients and the raw message), so tests read
 * what was sent. Tests start it in-process and give its address to MailSender's setting (ixsalia.smtp).
 */
package com.ixsalia.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MailServer {

    /** A message the server took in. */
    public static class Mail {
        public final String from;
        public final List<String> to = new ArrayList<>();
        /** headers and body as sent */
        public final String data;

        Mail(String from, List<String> to, String data) {
            this.from = from;
            this.to.addAll(to);
            this.data = data;
        }
    }

    private final ServerSocket socket;
    private final List<Mail> mails = new ArrayList<>();

    private MailServer() throws IOException {
        socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "mail-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts on a free localhost port. */
    public static MailServer start() throws IOException {
        return new MailServer();
    }

    /** "host:port", for MailSender's setting. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /** Messages taken in so far, oldest first. */
    public synchronized List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                session(connection);
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    /** One SMTP session: greeting, EHLO/HELO, MAIL FROM, RCPT TO (several), DATA up to ".", QUIT. */
    private void session(Socket connection) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = connection.getOutputStream();
        reply(out, "220 mail stand-in");
        String from = "";
        List<String> to = new ArrayList<>();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("EHLO") || command.startsWith("HELO")) {
                reply(out, "250 mail stand-in");
            } else if (command.startsWith("MAIL FROM:")) {
                from = address(line);
                to.clear();
                reply(out, "250 OK");
            } else if (command.startsWith("RCPT TO:")) {
                to.add(address(line));
                reply(out, "250 OK");
            } else if (command.equals("DATA")) {
                reply(out, "354 end with .");
                StringBuilder data = new StringBuilder();
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                }
                synchronized (this) {
                    mails.add(new Mail(from, to, data.toString()));
                }
                reply(out, "250 OK");
            } else if (command.equals("QUIT")) {
                reply(out, "221 bye");
                return;
            } else {
                reply(out, "250 OK");
            }
        }
    }

    private static String address(String line) {
        String value = line.substring(line.indexOf(':') + 1).trim();
        return value.replaceAll("^<|>.*$", "");
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
