/*
 * Stand-in for the school's web portal and update server (HTTP), part of SchoolServer: the update
 * check and package, SMS codes, login, classes and people, offline messages, profile edits and
 * photos, and the notice and feedback pages, all answered from SchoolServer's in-memory data.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class Portal implements HttpHandler {
    private final SchoolServer s;
    private final Random random = new Random();

    Portal(SchoolServer s) {
        this.s = s;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(params(body));
            }
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getPath();
            synchronized (s) {
                answer(ex, path, path.substring(path.lastIndexOf('/') + 1), p, body, host);
            }
        }
    }

    private void answer(HttpExchange ex, String path, String name, Map<String, String> p, String body, String host)
            throws IOException {
        SchoolServer.User u = s.users.get(p.getOrDefault("id", ""));
        switch (name) {
            case "AppUpdate.ashx" -> text(ex, xml(body, "code").equals(s.currentVersion) ? "false"
                    : host + "/download/" + s.packageName);
            case "YanZhen.ashx" -> {
                String phone = p.getOrDefault("mobile", "");
                if (userByPhone(phone) == null) {
                    text(ex, "1");
                } else if (s.codeRequests.merge(phone, 1, Integer::sum) > 5) {
                    text(ex, "5");
                } else {
                    String code = String.format("%04d", random.nextInt(10000));
                    s.codes.put(phone, code);
                    System.out.println("SMS to " + phone + ": " + code); // the text message a phone would get
                    text(ex, Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8))
                            .replace("=", "Bestsch").replace("M", "!@#123"));
                }
            }
            case "confirmation.ashx" -> {
                SchoolServer.User v = userByPhone(xml(body, "slogan"));
                if (v == null) {
                    text(ex, "1");
                } else if (!v.device.isEmpty() && !v.device.equals(xml(body, "deviceid"))) {
                    text(ex, "2");
                } else {
                    text(ex, "{\"post\":[" + json("userid", v.id, "username", v.name, "usertype", v.type,
                            "usertel", v.phone, "userphoto", Base64.getEncoder().encodeToString(v.photo),
                            "useremail", v.email, "url", host, "schserid", v.school) + "]}");
                }
            }
            case "Teainfor.aspx" -> teainfor(ex, p.getOrDefault("type", ""), p.getOrDefault("uid", ""));
            case "EditPersonalInformation.ashx" -> {
                SchoolServer.User v = s.users.get(xml(body, "userid"));
                if (v != null) {
                    v.name = given(xml(body, "name"), v.name);
                    v.email = given(xml(body, "email"), v.email);
                    String photo = xml(body, "photo");
                    if (!given(photo, "").isEmpty()) {
                        v.photo = Base64.getMimeDecoder().decode(photo);
                    }
                }
                text(ex, v != null ? "true" : "false");
            }
            case "lsuserph.ashx" -> {
                SchoolServer.User v = s.users.get(xml(body, "uid"));
                text(ex, v == null ? "1" : "{\"post\":" + json("userphoto", Base64.getEncoder().encodeToString(v.photo)) + "}");
            }
            case "Announcement.aspx" -> {
                if (u == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                StringBuilder b = new StringBuilder();
                for (SchoolServer.Notice n : s.notices) {
                    if (n.school().equals(u.school)) {
                        b.append("<div><h4>").append(esc(n.title())).append("</h4><p>").append(esc(n.date()))
                                .append(' ').append(esc(n.author())).append("</p><p>").append(esc(n.content())).append("</p></div>");
                    }
                }
                page(ex, s.schools.get(u.school) + "公告", (b.length() > 0 ? b.toString() : "<p>暂无公告</p>")
                        + (u.type.equals("T") ? "<a href=\"Apply.aspx?id=" + u.id + "\">发布公告</a>" : ""));
            }
            case "Apply.aspx" -> {
                if (u == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else if (p.containsKey("title")) {
                    s.notices.add(new SchoolServer.Notice(u.school, u.name, SchoolServer.now("yyyy-MM-dd"),
                            p.get("title"), p.getOrDefault("content", "")));
                    page(ex, "公告已发布：" + p.get("title"), "<a href=\"Announcement.aspx?id=" + u.id + "\">返回公告</a>");
                } else {
                    page(ex, "发布公告", "<form method=\"post\" action=\"Apply.aspx\"><input type=\"hidden\" name=\"id\" value=\""
                            + u.id + "\">标题<input name=\"title\">内容<textarea name=\"content\"></textarea>"
                            + "<input type=\"submit\" value=\"发布\"></form>");
                }
            }
            case "Feedbacklist.aspx" -> {
                if (u == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                StringBuilder b = new StringBuilder();
                int count = 0;
                for (SchoolServer.Feedback f : s.feedback) {
                    if (f.user().equals(u.id)) {
                        count++;
                        b.append("<div><p>").append(esc(f.date())).append(' ').append(esc(f.content())).append("</p><p>")
                                .append(f.reply().isEmpty() ? "等待学校回复" : "回复：" + esc(f.reply())).append("</p></div>");
                    }
                }
                page(ex, u.name + "的意见反馈（" + count + "条）", b + "<a href=\"AddFeed.aspx?id=" + u.id + "&amp;schid="
                        + esc(u.school) + "\">提交反馈</a>");
            }
            case "AddFeed.aspx" -> {
                if (u == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else if (p.containsKey("content")) {
                    s.feedback.add(new SchoolServer.Feedback(u.id, p.getOrDefault("schid", u.school),
                            SchoolServer.now("yyyy-MM-dd"), p.get("content"), ""));
                    page(ex, "反馈已提交", "<a href=\"Feedbacklist.aspx?id=" + u.id + "\">返回反馈</a>");
                } else {
                    page(ex, "提交反馈", "<form method=\"post\" action=\"AddFeed.aspx\"><input type=\"hidden\" name=\"id\" value=\""
                            + u.id + "\"><input type=\"hidden\" name=\"schid\" value=\"" + esc(p.getOrDefault("schid", u.school))
                            + "\">内容<textarea name=\"content\"></textarea><input type=\"submit\" value=\"提交\"></form>");
                }
            }
            default -> {
                SchoolServer.User v = s.users.get(name.replace(".png", ""));
                if (path.equals("/download/" + s.packageName)) {
                    send(ex, 200, "application/vnd.android.package-archive", s.updatePackage);
                } else if (path.startsWith("/webapp/photos/") && v != null) {
                    send(ex, 200, "image/png", v.photo);
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            }
        }
    }

    /** type=1: the user's classes; type=2 (uid C-U): class C's parents and teachers; type=3 (uid U-P): offline messages. */
    private void teainfor(HttpExchange ex, String type, String uid) throws IOException {
        String[] ids = uid.split("-", 2);
        String me = type.equals("3") ? ids[0] : ids.length > 1 ? ids[1] : "";
        StringBuilder b = new StringBuilder();
        if (type.equals("1")) {
            for (SchoolServer.SchoolClass c : s.classesOf(ids[0])) {
                b.append(b.length() > 0 ? "," : "").append(json("classid", c.id(), "classname", c.name()));
            }
            text(ex, b.length() > 0 ? "{\"classinfor\":[" + b + "]}" : "");
        } else if (type.equals("2")) {
            SchoolServer.SchoolClass one = s.classById(ids[0]);
            List<SchoolServer.SchoolClass> list = ids[0].equals("123456") ? s.classesOf(me) : one == null ? List.of() : List.of(one);
            StringBuilder teachers = new StringBuilder();
            Set<String> seen = new LinkedHashSet<>();
            seen.add(me);
            for (SchoolServer.SchoolClass c : list) {
                for (String id : c.members()) {
                    SchoolServer.User v = s.users.get(id);
                    if (v == null || !seen.add(id)) {
                        continue;
                    }
                    String num = String.valueOf(s.waiting(me, id, false).size());
                    if (id.equals(c.teacher())) {
                        teachers.append(teachers.length() > 0 ? "," : "").append(json("teaname", v.name, "num", num,
                                "subname", c.subject(), "teaserid", v.id, "userphoto", "/webapp/photos/" + v.id + ".png"));
                    } else {
                        b.append(b.length() > 0 ? "," : "").append(json("famname", v.name, "num", num,
                                "famserid", v.id, "userphoto", "/webapp/photos/" + v.id + ".png"));
                    }
                }
            }
            text(ex, "{\"post\":[{\"faminfor\":[" + b + "]},{\"teainfor\":[" + teachers + "]}]}");
        } else if (type.equals("3") && ids.length > 1) {
            for (SchoolServer.Offline o : s.waiting(me, ids[1], true)) {
                b.append(b.length() > 0 ? "," : "").append(json("sendID", o.from(), "UserName", o.name(),
                        "DateTime", o.time(), "MSG", o.msg()));
            }
            text(ex, "{\"offlinemsg\":[" + b + "]}");
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private SchoolServer.User userByPhone(String phone) {
        for (SchoolServer.User u : s.users.values()) {
            if (u.phone.equals(phone.trim())) {
                return u;
            }
        }
        return null;
    }

    private static String given(String value, String old) {
        return value.isEmpty() || value.equals("null") ? old : value;
    }

    /** The text of the body's first element tag, read as XML; "" if there is none or the body is no well-formed XML. */
    private static String xml(String body, String tag) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body))).getElementsByTagName(tag);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    /** A JSON object of string values from key, value pairs. */
    private static String json(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"")
                    .append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")).append('"');
        }
        return b.append('}').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }
}
