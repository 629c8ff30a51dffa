/*
 * Plays the other phone for the tests. Building it registers its UDP address with the server over
 * REST and starts a daemon thread. That thread answers each ping with acceptedOnline while
 * answerPings is set, and queues every other datagram except acceptedOnline in got, noting its
 * source port in lastPort. login opens a TCP connection, sends the login line and queues every
 * line received in lines. await and awaitLine poll those queues while letting the app run, and
 * close stops both readers by closing their sockets.
 */
package com.obnenor.dialock;

import com.google.gson.Gson;
import com.obnenor.dialock.host.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertNotNull;

/**
 * The other phone, played by the test: registered on the server stand-in, answering pings on its
 * UDP socket, keeping every other datagram and TCP line it gets.
 */
class Peer implements AutoCloseable {
    final String phone;
    /**
     * Bound to an ephemeral loopback port, which becomes the address registered with the server.
     */
    final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    final LinkedBlockingQueue<PingPrimitives> got = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Volatile because the receiver thread reads it while tests switch it.
     */
    volatile boolean answerPings = true;
    /**
     * Source port of the newest queued datagram, so a test can tell whether it came straight from
     * the app or through the relay.
     */
    volatile int lastPort;
    private final Gson gson = new Gson();
    private Socket tcp;

    Peer(String phone, int restPort) throws IOException {
        this.phone = phone;
        Subscriber2 me = new Subscriber2();
        me.phone = phone;
        // Local and global addresses are the same loopback socket, so the app can reach this peer
        // directly.
        me.local_ip = me.global_ip = "127.0.0.1";
        me.local_port = me.global_port = String.valueOf(socket.getLocalPort());
        me.is_open = true;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + restPort + "/api/users").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(gson.toJson(me).getBytes(StandardCharsets.UTF_8));
        // Reading the response completes the request, and an error status throws here, so
        // registration is done before the constructor returns.
        c.getInputStream().close();
        Thread t = new Thread(() -> {
            // One buffer reused for every packet; only the received length is decoded.
            byte[] buf = new byte[65536];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    PingPrimitives m = gson.fromJson(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), PingPrimitives.class);
                    if (m.type.equals("ping")) {
                        // Echoes the ping's data back to the sender's own address and port.
                        if (answerPings) send("acceptedOnline", m.data, p.getAddress().getHostAddress(), p.getPort());
                    } else if (!m.type.equals("acceptedOnline")) {
                        lastPort = p.getPort();
                        got.add(m);
                    }
                } catch (IOException e) {
                    // Closing the socket in close() makes receive throw, which ends the thread.
                    return;
                }
            }
        });
        // Daemon, so a reader left blocked never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    void send(String type, String data, String ip, int port) {
        PingPrimitives m = new PingPrimitives();
        m.type = type;
        // The peer's phone number goes in the uuid field.
        m.uuid = phone;
        m.data = data;
        byte[] b = gson.toJson(m).getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), port));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The next datagram of that type (others are dropped), while the app runs on. */
    PingPrimitives await(String type) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            PingPrimitives m = got.poll();
            // An empty queue lets the app run 50 ms before polling again; datagrams of other types
            // are consumed and lost.
            if (m == null) Device.settle(50);
            else if (m.type.equals(type)) return m;
        }
        throw new AssertionError("no " + type + " datagram");
    }

    void login(int tcpPort) throws IOException {
        tcp = new Socket("127.0.0.1", tcpPort);
        // The login line is sent first on the new connection, before the reader thread starts.
        tcpWrite("{\"from\":\"" + phone + "\",\"command\":\"login\"}");
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(tcp.getInputStream(), StandardCharsets.UTF_8))) {
                // Reads until the server closes the connection or the socket is closed.
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    void tcpWrite(String line) throws IOException {
        OutputStream out = tcp.getOutputStream();
        // Lines are newline-terminated JSON; login must have run first or tcp is still null.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    String awaitLine(String part) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            String l = lines.poll();
            if (l == null) Device.settle(50);
            else if (l.contains(part)) return l;
        }
        throw new AssertionError("no TCP line with " + part);
    }

    @Override
    public void close() throws IOException {
        socket.close();
        // The TCP socket exists only after login.
        if (tcp != null) tcp.close();
    }
}
