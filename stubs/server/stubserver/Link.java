// Stand-in for the app's server (which can't be had), written from the app's calls.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Rest.str;
import static stubserver.Server.digits;
import static stubserver.Server.obj;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The TCP link: one JSON object per line both ways (login, online, status, message). */
final class Link implements Runnable {
    private final Server s;
    private final ServerSocket server;
    private final Set<Peer> peers = ConcurrentHashMap.newKeySet();
    private final Map<String, Peer> online = new ConcurrentHashMap<>(); // key: phone digits

    Link(Server s, int port) throws IOException {
        this.s = s;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(Server.HOST, port));
        daemon(this, "link");
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        peers.forEach(Peer::close);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Peer p = new Peer(server.accept());
                peers.add(p);
                daemon(p, "link-peer");
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    private void login(Peer p, String from) {
        String id = digits(from);
        if (id.isEmpty()) return;
        p.phone = from;
        Peer old = online.put(id, p);
        p.send(obj("command", "online", "from", online.values().stream().filter(q -> q != p).map(q -> q.phone).toList()));
        if (old == p) return;
        if (old != null) old.close();
        broadcast(p, obj("command", "status", "_id", from, "online", true));
    }

    private void message(Peer p, JsonObject m) {
        String to = str(m, "to"), from = str(m, "from"), text = str(m, "message"), time = Server.now();
        if (from == null || from.isEmpty()) from = p.phone;
        Peer q = online.get(digits(to));
        if (q == null || !q.send(obj("command", "message", "from", from, "time", time, "message", text))) {
            s.keepOffline(from, to, text, time);
        }
    }

    private void gone(Peer p) {
        peers.remove(p);
        p.close();
        if (p.phone != null && online.remove(digits(p.phone), p)) {
            broadcast(p, obj("command", "status", "_id", p.phone, "online", false));
        }
    }

    private void broadcast(Peer except, Object msg) {
        online.values().forEach(q -> {
            if (q != except) q.send(msg);
        });
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private final class Peer implements Runnable {
        private final Socket socket;
        private final Writer out;
        volatile String phone;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
        }

        synchronized boolean send(Object msg) {
            try {
                out.write(Server.GSON.toJson(msg) + "\n");
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        JsonObject m = JsonParser.parseString(line).getAsJsonObject();
                        String command = String.valueOf(str(m, "command"));
                        if (command.equals("login")) login(this, str(m, "from"));
                        else if (command.equals("message")) message(this, m);
                    } catch (RuntimeException e) {
                        // not a JSON object: skipped
                    }
                }
            } catch (IOException e) {
                // link broken
            } finally {
                gone(this);
            }
        }
    }
}
