/*
 * Stand-in for the school's servers, which can't be had: the portal and update server over HTTP
 * (Portal), the message server over TCP (MessageServer) and its UDP file sender (FileSender).
 * Plain JDK. It keeps users, classes, codes, messages, notices, feedback and photos in memory,
 * loaded from a data file (stubs/school-data.txt, whose head describes its format), and answers
 * from them. Tests start it in-process; the start runs it as a process (main).
 */
package schoolserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SchoolServer {

    public static class User {
        public String id, name, type, phone, email, school, device;
        public byte[] photo;
    }

    public record SchoolClass(String id, String name, String teacher, String subject, List<String> parents) {
        List<String> members() {
            List<String> all = new ArrayList<>(parents);
            all.add(0, teacher);
            return all;
        }
    }

    /** A school message (5008). */
    public record Message(String school, String from, String name, String time, String text) {}

    public record Notice(String school, String author, String date, String title, String content) {}

    public record Feedback(String user, String school, String date, String content, String reply) {}

    /** A message kept for a user who was not connected: served by Teainfor.aspx?type=3, then removed. */
    public record Offline(String to, String from, String name, String time, String msg) {}

    public final Map<String, String> schools = new LinkedHashMap<>();
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<SchoolClass> classes = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Notice> notices = Collections.synchronizedList(new ArrayList<>());
    public final List<Feedback> feedback = Collections.synchronizedList(new ArrayList<>());
    public final List<Offline> offline = Collections.synchronizedList(new ArrayList<>());
    /** The last SMS code given to each phone, and how many times each phone asked. */
    public final Map<String, String> codes = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Integer> codeRequests = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every line received over TCP and every datagram received over UDP, in order; tests read them while they grow. */
    public final List<String> tcpLines = new CopyOnWriteArrayList<>();
    public final List<String> udpLines = new CopyOnWriteArrayList<>();
    /** The version AppUpdate.ashx calls current; any other version is offered the package. */
    public volatile String currentVersion;
    String packageName;
    byte[] updatePackage, udpFile;
    String udpFileName;

    private HttpServer http;
    private MessageServer tcp;
    private FileSender udp;

    SchoolServer(Path dataFile) throws IOException {
        Path dir = dataFile.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "school" -> schools.put(f[1], f[2]);
                case "user" -> {
                    User u = new User();
                    u.id = f[1];
                    u.name = f[2];
                    u.type = f[3];
                    u.phone = f[4];
                    u.email = f[5];
                    u.school = f[6];
                    u.device = f[7].equals("-") ? "" : f[7];
                    u.photo = Files.readAllBytes(dir.resolve(f[8]));
                    users.put(u.id, u);
                }
                case "class" -> classes.add(new SchoolClass(f[1], f[2], f[3], f[4], Arrays.asList(f[5].split(","))));
                case "update" -> {
                    currentVersion = f[1];
                    packageName = dir.resolve(f[2]).getFileName().toString();
                    updatePackage = Files.readAllBytes(dir.resolve(f[2]));
                }
                case "udpfile" -> {
                    udpFileName = dir.resolve(f[1]).getFileName().toString();
                    udpFile = Files.readAllBytes(dir.resolve(f[1]));
                }
                case "message" -> messages.add(new Message(f[1], f[2], f[3], f[4], f[5]));
                case "notice" -> notices.add(new Notice(f[1], f[2], f[3], f[4], f[5]));
                case "feedback" -> feedback.add(new Feedback(f[1], f[2], f[3], f[4], f[5]));
                case "offline" -> offline.add(new Offline(f[1], f[2], users.get(f[2]).name, f[3], f[4]));
                default -> throw new IOException("unknown record: " + line);
            }
        }
    }

    public static SchoolServer start(Path dataFile, int httpPort, int tcpPort, int udpPort) throws IOException {
        SchoolServer s = new SchoolServer(dataFile);
        try {
            s.http = HttpServer.create(new InetSocketAddress(httpPort), 0);
            s.http.createContext("/", new Portal(s));
            s.http.start();
            s.tcp = new MessageServer(s, tcpPort);
            s.udp = new FileSender(s, udpPort);
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (tcp != null) {
            tcp.close();
        }
        if (udp != null) {
            udp.close();
        }
    }

    /** Classes that the user teaches or is a member of. */
    List<SchoolClass> classesOf(String userId) {
        List<SchoolClass> list = new ArrayList<>();
        for (SchoolClass c : classes) {
            if (c.members().contains(userId)) {
                list.add(c);
            }
        }
        return list;
    }

    SchoolClass classById(String id) {
        for (SchoolClass c : classes) {
            if (c.id().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Messages waiting for a user from another; take removes and returns them. */
    synchronized List<Offline> waiting(String to, String from, boolean take) {
        List<Offline> list = new ArrayList<>();
        for (Offline o : offline) {
            if (o.to().equals(to) && o.from().equals(from)) {
                list.add(o);
            }
        }
        if (take) {
            offline.removeAll(list);
        }
        return list;
    }

    /** Pads with spaces or cuts to exactly n characters. */
    static String fix(String s, int n) {
        StringBuilder b = new StringBuilder(s == null ? "" : s);
        while (b.length() < n) {
            b.append(' ');
        }
        return b.substring(0, n);
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Arguments: data file, then optionally the HTTP, TCP and UDP ports (80, 5060, 5051). */
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/school-data.txt");
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int tcpPort = args.length > 2 ? Integer.parseInt(args[2]) : 5060;
        int udpPort = args.length > 3 ? Integer.parseInt(args[3]) : 5051;
        start(data, httpPort, tcpPort, udpPort);
        System.out.println("SchoolServer ready: http " + httpPort + ", tcp " + tcpPort + ", udp " + udpPort);
        Thread.currentThread().join();
    }
}
