// Stand-in for the app's server (which can't be had), written from the app's calls.
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/** One UDP relay ("proxy"): datagrams from client go to target, all others go to client. */
final class Relay implements Runnable {
    private final InetSocketAddress client, target;
    private final DatagramSocket socket;

    Relay(InetSocketAddress client, InetSocketAddress target) throws IOException {
        for (InetSocketAddress a : new InetSocketAddress[] {client, target}) {
            if (!a.getAddress().isLoopbackAddress()) throw new IllegalArgumentException("relay only on this machine, not " + a);
        }
        this.client = client;
        this.target = target;
        socket = new DatagramSocket(new InetSocketAddress(Server.HOST, 0));
        Thread t = new Thread(this, "relay-" + port());
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    boolean touches(InetSocketAddress a) {
        return client.equals(a) || target.equals(a);
    }

    void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                p.setLength(buf.length);
                socket.receive(p);
                p.setSocketAddress(client.equals(p.getSocketAddress()) ? target : client);
                socket.send(p);
            } catch (IOException e) {
                // closed: the loop ends; a failed send drops that datagram
            }
        }
    }
}
