// Stand-in for the app's server (which can't be had), written from the app's calls.
package stubserver;

import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType;
import de.javawi.jstun.util.Address;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/** STUN: a Binding Request gets a Binding Response with MAPPED-ADDRESS = the datagram's source. */
final class Stun implements Runnable {
    private final DatagramSocket socket;

    Stun(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(Server.HOST, port));
        Thread t = new Thread(this, "stun");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                byte[] in = Arrays.copyOf(buf, p.getLength());
                MessageHeader req = MessageHeader.parseHeader(in);
                if (req.getType() != MessageHeaderType.BindingRequest) continue;
                req.parseAttributes(in); // jstun reads the transaction id here
                MessageHeader resp = new MessageHeader(MessageHeaderType.BindingResponse);
                resp.setTransactionID(req.getTransactionID());
                MappedAddress mapped = new MappedAddress();
                mapped.setAddress(new Address(p.getAddress().getHostAddress()));
                mapped.setPort(p.getPort());
                resp.addMessageAttribute(mapped);
                byte[] out = resp.getBytes();
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) {
                // closed, or not a STUN request: ignored
            }
        }
    }
}
