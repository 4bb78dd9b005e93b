/*
 * Stand-in for the school's message server (TCP), part of SchoolServer. Both of the app's
 * connections (chat and video) come here and are told apart by their login line.
 *
 * One line a message, UTF-8, ended by "\r\n" (a bare "\n" inside a line is dropped: Android's
 * Base64 wraps with it). Every line starts with a 40-character header:
 *   [0,4) code, [4,10) " " + 5-digit user id, [10,20) name, [20,40) time (each padded with spaces).
 * From the app:
 *   1001 chat login, 1101 video login (header + server address padded to 40): register the connection.
 *        A 1001 for a user already connected elsewhere sends the old chat connection "5015" + where
 *        (the new connection's address); every 1001 is answered "5001" + header.
 *   1006 heartbeat: answered "5006" + header.
 *   1008 school messages: each message of the user's school not yet sent to this user, as
 *        "5008" + " " + sender id + name (10) + time (22) + text.
 *   1002 text, 1011 image, 1012 voice to a person; 1010, 1013, 1014 the same to a class;
 *   1102 video to a person, 1103 to a class (on the video connection):
 *        header (40) + target id padded with spaces to 10 characters [40,50) + payload [50,...).
 *        Payloads: text; Base64 + "---"; seconds (3) + Base64 + "%%%"; thumb Base64 or "null" + "::"
 *        + video Base64 + ">-<".
 * To each target (a class: its teacher and parents, less the sender) the payload is relayed unchanged
 * as 5002 / 5011 / 5012 / 5102 + header with the sender's id, name (as on record) and time; a target
 * without such a connection gets it as an offline message instead (media as "图片", "语音", "视频").
 */
package schoolserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class MessageServer {
    private static final Map<String, String> RELAY = Map.of("1002", "5002", "1010", "5002", "1011", "5011",
            "1013", "5011", "1012", "5012", "1014", "5012", "1102", "5102", "1103", "5102");
    private static final Map<String, String> LABEL = Map.of("5011", "图片", "5012", "语音", "5102", "视频");

    private final SchoolServer s;
    private final ServerSocket server = new ServerSocket();
    private final Map<String, Conn> chat = new HashMap<>(), video = new HashMap<>();
    private final Set<String> delivered = new HashSet<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Thread acceptor;

    MessageServer(SchoolServer s, int port) throws IOException {
        this.s = s;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        acceptor = daemon(() -> {
            try {
                while (true) {
                    Conn c = new Conn(server.accept());
                    daemon(c::run);
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            // a blocked accept keeps the port open until it returns, maybe with one more connection
            acceptor.join(2000);
        } catch (InterruptedException e) {
            // closing anyway
        }
        for (Socket so : open) {
            try {
                so.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void handle(Conn c, String line) {
        if (line.length() < 10) {
            return;
        }
        String code = line.substring(0, 4), id = line.substring(4, 10).trim();
        SchoolServer.User u = s.users.get(id);
        String name = u != null ? u.name : line.substring(10, Math.min(20, line.length())).trim();
        String time = line.length() >= 40 && !line.substring(20, 40).isBlank() ? line.substring(20, 40).trim()
                : SchoolServer.now("yyyy-MM-dd HH:mm:ss");
        String head = " " + SchoolServer.fix(id, 5) + SchoolServer.fix(name, 10) + SchoolServer.fix(time, 20);
        String out = RELAY.get(code);
        if (code.equals("1001")) {
            Conn old = chat.put(id, c);
            if (old != null && old != c) {
                old.send("5015" + c.so.getInetAddress().getHostAddress());
            }
            c.send("5001" + head);
        } else if (code.equals("1101")) {
            video.put(id, c);
        } else if (code.equals("1006")) {
            c.send("5006" + head);
        } else if (code.equals("1008") && u != null) {
            for (int i = 0; i < s.messages.size(); i++) {
                SchoolServer.Message m = s.messages.get(i);
                if (m.school().equals(u.school) && delivered.add(id + "#" + i)) {
                    c.send("5008 " + SchoolServer.fix(m.from(), 5) + SchoolServer.fix(m.name(), 10)
                            + SchoolServer.fix(m.time(), 22) + m.text());
                }
            }
        } else if (out != null && line.length() >= 50) {
            String target = line.substring(40, 50).trim(), payload = line.substring(50);
            List<String> targets = new ArrayList<>(List.of(target));
            if (Set.of("1010", "1013", "1014", "1103").contains(code)) {
                SchoolServer.SchoolClass k = s.classById(target);
                targets = k == null ? new ArrayList<>() : k.members();
                targets.remove(id);
            }
            for (String t : targets) {
                Conn to = (out.equals("5102") ? video : chat).get(t);
                if (to != null) {
                    to.send(out + head + payload);
                } else {
                    s.offline.add(new SchoolServer.Offline(t, id, name, time, LABEL.getOrDefault(out, payload)));
                }
            }
        }
    }

    private class Conn {
        final Socket so;
        private final OutputStream out;

        Conn(Socket so) throws IOException {
            this.so = so;
            this.out = so.getOutputStream();
            open.add(so);
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the reader sees the connection end
            }
        }

        void run() {
            try (so) {
                InputStream in = new BufferedInputStream(so.getInputStream());
                for (String line; (line = readLine(in)) != null; ) {
                    s.tcpLines.add(line);
                    synchronized (s) {
                        handle(this, line);
                    }
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                open.remove(so);
                synchronized (s) {
                    chat.values().remove(this);
                    video.values().remove(this);
                }
            }
        }
    }

    /** A line ended by "\r\n", without it and without bare "\n"; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last = -1;
        for (int c; (c = in.read()) != -1; last = c) {
            if (c != '\n') {
                b.write(c);
            } else if (last == '\r') {
                return new String(b.toByteArray(), 0, b.size() - 1, StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
