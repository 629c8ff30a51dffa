/*
 * Finds how a UDP socket is seen from outside the local network by sending a request through
 * EasyStun from that socket to each configured STUN server. getMapped collects the external
 * address each server reports and skips servers that fail. resolveMyInfo then combines the
 * socket's own address, the last reported external address and a guess at the NAT's port behaviour
 * into an Info. The guess compares the reported ports in server order to tell whether the NAT
 * keeps the port or raises it by one.
 */
package com.obnenor.dialock;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helper that asks the STUN servers of the settings how the given UDP socket appears
 * from outside the local network.
 */
public class Stun {

    private static final String TAG = Stun.class.getSimpleName();
    /**
     * Built once at class load from the server_host and stun_port settings. A stun_port that is
     * not a decimal integer makes parseInt throw, and the class then fails to initialize.
     */
    private static InetSocketAddress[] stunServers = new InetSocketAddress[]{
            new InetSocketAddress(MySuperApp.setting("server_host"), Integer.parseInt(MySuperApp.setting("stun_port")))};

    private Stun(){
        throw new UnsupportedOperationException();
    }

    private static InetSocketAddress getLocal(DatagramSocket socket){
        return new InetSocketAddress(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
    }

    /**
     * Returns the successful replies in server order. StunException is thrown only when no server
     * answered, so a returned array always has at least one element.
     */
    private static InetSocketAddress[] getMapped(DatagramSocket socket) throws StunException{
        Log.i(TAG, "Getting mapped address");
        List<InetSocketAddress> result = new ArrayList<InetSocketAddress>(stunServers.length);
        for(InetSocketAddress s : stunServers){
            Log.i(TAG, "Requesting STUN server: " + s);
            try {
                InetSocketAddress a = EasyStun.request(socket, s);
                result.add(a);
                Log.i(TAG, "Mapped address: " + a);
            } catch (Throwable e){
                Log.i(TAG, "Failed to request " + s);
            }
        }

        if(result.isEmpty()){
            throw new StunException();
        }

        return result.toArray(new InetSocketAddress[result.size()]);
    }

    /**
     * The global address and port come from the last server that answered; with the single
     * configured server, that is its only reply.
     */
    public static Info resolveMyInfo(DatagramSocket socket) throws StunException{
        InetSocketAddress[] mapped = getMapped(socket);
        return new Info(getLocal(socket).getAddress().getHostAddress(), Integer.toString(getLocal(socket).getPort()),
                Integer.toString(mapped[mapped.length - 1].getPort()), mapped[mapped.length-1].getAddress().getHostAddress(),  guessPortStrategy(mapped));
    }



    /**
     * Walks consecutive ports and returns at the first pair that is equal (Same) or rises by
     * exactly one (Increment); any other pair moves on. Example: 5000, 5003, 5004 gives Increment
     * at the second pair. A single reply, as with one server, always gives Unknown.
     */
    private static PortStrategy guessPortStrategy(InetSocketAddress[] in){
        int last = in[0].getPort();
        for(int i = 1, len = in.length; i < len; ++i){
            int curr = in[i].getPort();
            if(curr == last){
                return PortStrategy.Same;
            } else if(curr - last == 1){
                return PortStrategy.Increment;
            } else {
                last = curr;
            }
        }

        return PortStrategy.Unknown;
    }

    public enum PortStrategy {

        Unknown(0),
        Same(1),
        Increment(2);

        private int value;
        private static final Map<Integer, PortStrategy> intToTypeMap = new HashMap<Integer, PortStrategy>();
        static {
            for (PortStrategy type : PortStrategy.values()) {
                intToTypeMap.put(type.value, type);
            }
        }

        /**
         * Numbers with no matching constant fall back to Unknown, so fromInt(2) is Increment and
         * fromInt(7) is Unknown.
         */
        public static PortStrategy fromInt(int i) {
            PortStrategy type = intToTypeMap.get(Integer.valueOf(i));
            if (type == null)
                return Unknown;
            return type;
        }

        private PortStrategy(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class Info {
        public String LocalIP;
        public String LocalPort;

        public String GlobalPort;
        public String GlobalIP;

        public PortStrategy PortStrategy;

        public Info(String lip, String lport, String gport, String gip, PortStrategy strategy) {
            LocalIP = lip;
            LocalPort = lport;

            GlobalPort = gport;
            GlobalIP = gip;

            PortStrategy = strategy;
        }
    }
}
