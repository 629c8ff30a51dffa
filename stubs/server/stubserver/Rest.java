// Stand-in for the app's server (which can't be had), written from the app's calls.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Server.digits;
import static stubserver.Server.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** The paths of MyApiService. */
final class Rest implements HttpHandler {
    private final Server s;

    private Rest(Server s) {
        this.s = s;
    }

    static HttpServer create(Server s, int port, Executor pool) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress(Server.HOST, port), 0);
        h.createContext("/api/", new Rest(s));
        h.setExecutor(pool);
        h.start();
        return h;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Object reply;
        int code = 200;
        try {
            synchronized (s) {
                reply = route(call, body, form(ex.getRequestURI().getRawQuery()));
            }
            if (reply == null) {
                code = 404;
                reply = obj("status", false, "error", "no such call: " + call);
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = obj("status", false, "error", String.valueOf(e));
        }
        byte[] out = Server.GSON.toJson(reply).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private Object route(String call, String body, Map<String, String> query) {
        if (call.equals("POST /api/connections")) return postAddress(form(body));
        JsonObject b = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        switch (call) {
            case "POST /api/users": return postUser(b);
            case "GET /api/users": return getUsers(digits(query.get("user_id")));
            case "POST /api/upload_phonebook": return upload(b);
            case "POST /api/update_phonebook": return update(b);
            case "GET /api/connections": return s.users.values().stream().map(u -> u.json(null)).toList();
            case "POST /api/token":
                s.tokens.put(digits(str(b, "phone")), str(b, "token"));
                return obj("status", true);
            case "POST /api/sendMessage":
                s.push(str(b, "to"), str(b, "type"), str(b, "from"));
                return obj("status", true);
            case "POST /api/sendSMS": return sendSms(digits(str(b, "phone")));
            case "POST /api/verifySMSCode":
                String code = s.codes.get(digits(str(b, "phone")));
                return obj("status", code != null && code.equals(String.valueOf(str(b, "code")).trim()));
            case "GET /api/offlineMessages":
                List<?> kept = s.offline.remove(digits(query.get("phone")));
                return obj("status", true, "offline_messages", kept == null ? List.of() : kept);
            case "POST /api/summonProxy": return summon(b);
            case "POST /api/expelProxy": return expel(b);
            default: return null;
        }
    }

    private Object postUser(JsonObject b) {
        String id = digits(str(b, "phone"));
        if (id.isEmpty()) throw new IllegalArgumentException("no phone");
        boolean first = !s.users.containsKey(id);
        Server.User u = s.users.computeIfAbsent(id, k -> new Server.User());
        u.phone = str(b, "phone");
        if (first) newUser(id, u.phone);
        u.local_ip = or(str(b, "local_ip"), u.local_ip);
        u.local_port = or(str(b, "local_port"), u.local_port);
        u.global_ip = or(str(b, "global_ip"), u.global_ip);
        u.global_port = or(str(b, "global_port"), u.global_port);
        u.os = or(str(b, "os"), u.os);
        if (b.has("is_open")) u.is_open = b.get("is_open").getAsBoolean();
        if (b.has("appVersion")) u.appVersion = b.get("appVersion").getAsInt();
        return obj("id", id, "phone_book_empty", !s.books.containsKey(id));
    }

    /** A number signed up for the first time: NEW_USER to each user whose phone book holds it. */
    private void newUser(String id, String phone) {
        for (String owner : s.books.keySet()) {
            if (!owner.equals(id) && numbers(owner).contains(id)) s.push(s.users.get(owner).phone, "NEW_USER", phone);
        }
    }

    private Object postAddress(Map<String, String> f) {
        String id = digits(f.get("phone"));
        if (id.isEmpty()) throw new IllegalArgumentException("no phone");
        Server.User u = s.users.computeIfAbsent(id, k -> new Server.User());
        u.phone = f.get("phone");
        u.local_ip = f.get("local_ip");
        u.local_port = f.get("local_port");
        u.global_ip = f.get("global_ip");
        u.global_port = f.get("global_port");
        return obj("status", true);
    }

    private Object getUsers(String id) {
        if (!s.users.containsKey(id)) return obj("status", false, "result", List.of());
        return obj("status", true, "result", inBook(id).stream().map(k -> s.users.get(k).json(k)).toList());
    }

    private Object upload(JsonObject b) {
        String id = digits(str(b, "id"));
        if (!s.users.containsKey(id)) return obj("status", false, "result", List.of());
        s.books.put(id, contacts(b.get("phone_book")));
        return bookReply(id);
    }

    private Object update(JsonObject b) {
        String id = digits(str(b, "user_id"));
        if (!s.users.containsKey(id)) return obj("status", false, "result", List.of());
        List<Server.Contact> book = s.books.computeIfAbsent(id, k -> new ArrayList<>());
        Set<String> gone = new HashSet<>();
        if (b.get("delete_phones") instanceof JsonArray a) a.forEach(e -> gone.add(digits(e.getAsString())));
        book.forEach(c -> c.phones.removeIf(p -> gone.contains(digits(p))));
        book.removeIf(c -> c.phones.isEmpty());
        book.addAll(contacts(b.get("add_array")));
        return bookReply(id);
    }

    private Object bookReply(String id) {
        return obj("status", true, "result", inBook(id).stream().map(k -> s.users.get(k).json(null)).toList());
    }

    /** Ids of the registered users whose number is in that user's phone book. */
    private List<String> inBook(String id) {
        Set<String> nums = numbers(id);
        return s.users.keySet().stream().filter(nums::contains).toList();
    }

    /** The digits of every number in that user's phone book. */
    private Set<String> numbers(String id) {
        Set<String> nums = new HashSet<>();
        s.books.getOrDefault(id, List.of()).forEach(c -> c.phones.forEach(p -> nums.add(digits(p))));
        return nums;
    }

    private static List<Server.Contact> contacts(JsonElement e) {
        if (e == null || e.isJsonNull()) return new ArrayList<>();
        List<Server.Contact> list = new ArrayList<>(Arrays.asList(Server.GSON.fromJson(e, Server.Contact[].class)));
        list.forEach(c -> c.phones = c.phones == null ? new ArrayList<>() : new ArrayList<>(c.phones));
        return list;
    }

    private Object sendSms(String phone) {
        if (phone.isEmpty()) return obj("status", false);
        String code = String.valueOf(1000 + s.random.nextInt(9000));
        s.codes.put(phone, code);
        s.print("SMS to=" + phone + " code=" + code);
        return obj("status", true);
    }

    private Object summon(JsonObject b) {
        Relay r;
        try {
            r = new Relay(at(str(b, "address"), str(b, "port")), at(str(b, "target_address"), str(b, "target_port")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.relays.add(r);
        return obj("status", "ok", "port", String.valueOf(r.port()));
    }

    private Object expel(JsonObject b) {
        List<InetSocketAddress> ends = new ArrayList<>();
        for (String[] e : new String[][] {{"address", "port"}, {"target_address", "target_port"}}) {
            try {
                ends.add(at(str(b, e[0]), str(b, e[1])));
            } catch (RuntimeException | IOException ignored) {
                // a blank or bad end matches nothing
            }
        }
        s.relays.removeIf(r -> {
            boolean hit = ends.stream().anyMatch(r::touches);
            if (hit) r.close();
            return hit;
        });
        return obj("status", true);
    }

    /** An endpoint from the app's strings; only numeric addresses, so nothing is looked up. */
    private static InetSocketAddress at(String ip, String port) throws IOException {
        if (ip == null || !ip.trim().matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) throw new IllegalArgumentException("bad address: " + ip);
        return new InetSocketAddress(InetAddress.getByName(ip.trim()), Integer.parseInt(String.valueOf(port).trim()));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String or(String a, String b) {
        return a != null ? a : b;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }
}
