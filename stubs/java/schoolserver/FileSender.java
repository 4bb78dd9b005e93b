/*
 * Stand-in for the school message server's UDP file service, part of SchoolServer. Every datagram
 * received is kept in udpLines. On "2002 <id>" it sends its file (the data file's udpfile), as Base64
 * cut in parts of PART characters, to the sender's address: part 0 as
 * "6001" + " " + id (5) + file name (10) + time (20) + count + "###" + part 0, then "i%%%" + part i
 * for each next part; on "2005 <id><i>" (id 5 digits, then the index) it sends part i again.
 */
package schoolserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

class FileSender {
    static final int PART = 600;

    private final SchoolServer s;
    private final DatagramSocket socket = new DatagramSocket(null);
    private final String[] parts;

    FileSender(SchoolServer s, int port) throws IOException {
        this.s = s;
        String all = Base64.getEncoder().encodeToString(s.udpFile);
        parts = new String[Math.max(1, (all.length() + PART - 1) / PART)];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = all.substring(Math.min(all.length(), i * PART), Math.min(all.length(), (i + 1) * PART));
        }
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        MessageServer.daemon(this::run);
    }

    void close() {
        socket.close();
    }

    private void run() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                s.udpLines.add(msg);
                if (msg.startsWith("2002 ")) {
                    String id = msg.substring(5).trim();
                    for (int i = 0; i < parts.length; i++) {
                        send(part(id, i), packet.getSocketAddress());
                    }
                } else if (msg.startsWith("2005 ") && msg.length() > 10) {
                    int i = Integer.parseInt(msg.substring(10).trim());
                    if (i >= 0 && i < parts.length) {
                        send(part(msg.substring(5, 10), i), packet.getSocketAddress());
                    }
                }
            } catch (NumberFormatException e) {
                // not an index: nothing to send again
            } catch (IOException e) {
                // closed, or the datagram could not be sent
            }
        }
    }

    private String part(String id, int i) {
        return i > 0 ? i + "%%%" + parts[i] : "6001 " + SchoolServer.fix(id, 5) + SchoolServer.fix(s.udpFileName, 10)
                + SchoolServer.fix(SchoolServer.now("yyyy-MM-dd HH:mm:ss"), 20) + parts.length + "###" + parts[0];
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
