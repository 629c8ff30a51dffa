// Stand-in for the app's server (which can't be had), written from the app's calls.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * REST, TCP link, UDP relays and STUN, all on 127.0.0.1, state in memory.
 * Tests: {@code Server s = Server.start(0, 0, 0); s.restPort(); ... s.stop();}
 * Printed lines (SMS, PUSH) can be read with {@link #lines()}, {@link #awaitLine} and {@link #smsCode}.
 */
public final class Server {
    static final Gson GSON = new Gson();
    static final InetAddress HOST;
    static {
        try {
            HOST = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // State; every access holds the Server's monitor. Keys are phone digits (= user id).
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, List<Contact>> books = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, List<Map<String, Object>>> offline = new HashMap<>();
    final List<Relay> relays = new ArrayList<>();
    final Random random = new Random();

    private final List<String> lines = new ArrayList<>();
    private HttpServer rest;
    private ExecutorService restPool;
    private Link link;
    private Stun stun;

    static final class User {
        String phone, local_ip, local_port, global_ip, global_port, os;
        boolean is_open;
        int appVersion;

        /** As Subscriber, or SubscriberGet when id is given. */
        JsonObject json(String id) {
            JsonObject o = GSON.toJsonTree(this).getAsJsonObject();
            o.remove("os");
            if (id != null) o.addProperty("_id", id);
            return o;
        }
    }

    static final class Contact {
        String name;
        List<String> phones = new ArrayList<>();
    }

    public static Server start(int restPort, int tcpPort, int stunPort) throws IOException {
        Server s = new Server();
        try {
            s.restPool = Executors.newCachedThreadPool();
            s.rest = Rest.create(s, restPort, s.restPool);
            s.link = new Link(s, tcpPort);
            s.stun = new Stun(stunPort);
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw e;
        }
        System.out.println("stub server: rest=" + s.restPort() + " tcp=" + s.tcpPort() + " stun=" + s.stunPort());
        System.out.flush();
        return s;
    }

    /** Ports: args rest_port=N tcp_port=N stun_port=N, else -Dstub.rest_port etc., else 8080/8081/3478. */
    public static void main(String[] args) throws IOException {
        Map<String, String> p = new HashMap<>(Map.of("rest_port", "8080", "tcp_port", "8081", "stun_port", "3478"));
        p.replaceAll((k, v) -> System.getProperty("stub." + k, v));
        for (String a : args) {
            String[] kv = a.split("=", 2);
            if (kv.length != 2 || !p.containsKey(kv[0])) throw new IllegalArgumentException("usage: [rest_port=N] [tcp_port=N] [stun_port=N]");
            p.put(kv[0], kv[1]);
        }
        start(Integer.parseInt(p.get("rest_port")), Integer.parseInt(p.get("tcp_port")), Integer.parseInt(p.get("stun_port")));
    }

    public int restPort() {
        return rest.getAddress().getPort();
    }

    public int tcpPort() {
        return link.port();
    }

    public int stunPort() {
        return stun.port();
    }

    public void stop() {
        if (rest != null) rest.stop(0);
        if (restPool != null) restPool.shutdownNow();
        if (link != null) link.close();
        if (stun != null) stun.close();
        synchronized (this) {
            relays.forEach(Relay::close);
            relays.clear();
        }
    }

    /** Every SMS / PUSH line printed so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** The first line at index >= from that starts with prefix, waiting up to ms; null if none came. */
    public String awaitLine(String prefix, int from, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (lines) {
            for (int i = from; ; ) {
                for (; i < lines.size(); i++) if (lines.get(i).startsWith(prefix)) return lines.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                lines.wait(left);
            }
        }
    }

    /** The last SMS code sent to that number (any format), or null. */
    public synchronized String smsCode(String phone) {
        return codes.get(digits(phone));
    }

    void print(String line) {
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
        System.out.println(line);
        System.out.flush();
    }

    synchronized void push(String to, String type, String from) {
        print("PUSH to=" + to + " token=" + tokens.getOrDefault(digits(to), "none") + " collapse_key=" + type
                + " args_key=" + from + " from_key=" + from + " time_key=" + now());
    }

    /** Keeps a TCP text for a phone without a link and pushes NEW_MESSAGE_PUSH. */
    synchronized void keepOffline(String from, String to, String message, String time) {
        offline.computeIfAbsent(digits(to), k -> new ArrayList<>())
                .add(obj("from", from, "to", to, "message", message, "time", time));
        push(to, "NEW_MESSAGE_PUSH", from);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
