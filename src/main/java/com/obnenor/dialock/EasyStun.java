/*
 * Asks a STUN server which public address and port it sees for a given local UDP socket. The
 * static request builds a short-lived instance, which sends one binding request with a fresh
 * transaction ID. It then waits for up to three replies, passing each to parseResponse until one
 * yields a mapped address. The socket's own timeout is changed for the wait and put back
 * afterwards, whether the call succeeds or throws.
 */
package com.obnenor.dialock;

import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeException;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderException;
import de.javawi.jstun.header.MessageHeaderInterface;
import de.javawi.jstun.header.MessageHeaderParsingException;
import de.javawi.jstun.util.UtilityException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class EasyStun {

    /**
     * Each receive waits at most 10000 ms, so with three attempts a call can block for about 30
     * seconds before failing.
     */
    private static final int TIMEOUT = 10000;
    private static final int MAX_RETRY_COUNT = 3;
    private final DatagramSocket localSocket;
    private final InetSocketAddress stunServer;

    public static InetSocketAddress request(DatagramSocket localSocket, InetSocketAddress stunServer) throws UtilityException, IOException {
        final EasyStun instance = new EasyStun(localSocket, stunServer);
        return instance.request();
    }

    private EasyStun(DatagramSocket localSocket, InetSocketAddress stunServer) {
        this.localSocket = localSocket;
        this.stunServer = stunServer;
    }

    private InetSocketAddress parseResponse(DatagramPacket packet, byte[] transactionId) throws MessageHeaderException, MessageAttributeException, UnknownHostException, UtilityException {
        final byte[] data = packet.getData();
        final MessageHeader message = MessageHeader.parseHeader(data);
        // Only a binding response is accepted. Anything else throws, and request then treats that
        // reply as unusable.
        if (message.getType() != MessageHeaderInterface.MessageHeaderType.BindingResponse) {
            throw new MessageHeaderParsingException("Not a binding response");
        }
        message.parseAttributes(data);

        final byte[] messageTransactionId = message.getTransactionID();
        // The transaction ID must equal the one sent, so a stray or late reply to another request
        // is rejected.
        if (!Arrays.equals(transactionId, messageTransactionId)) {
            throw new MessageHeaderException("Unexpected transaction ID");
        }
        final MappedAddress mappedAddress = (MappedAddress)message.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
        if (mappedAddress == null) {
            throw new MessageAttributeException("Missing mapped address");
        }

        final InetAddress mappedIp = mappedAddress.getAddress().getInetAddress();
        final int mappedPort = mappedAddress.getPort();

        return new InetSocketAddress(mappedIp, mappedPort);
    }

    private InetSocketAddress request() throws UtilityException, IOException {
        // Binding request header
        final MessageHeader messageHeader = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
        messageHeader.generateTransactionID();
        final byte[] messageHeaderBytes = messageHeader.getBytes();
        final DatagramPacket packetToSend = new DatagramPacket(messageHeaderBytes, 0, messageHeaderBytes.length, stunServer);

        // Replies longer than 1024 bytes are cut to fit the buffer.
        final byte[] receiveBuffer = new byte[1024];
        final DatagramPacket receivedPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);


        final int originalTimeout = localSocket.getSoTimeout();
        try {
            localSocket.setSoTimeout(TIMEOUT);

            // The request goes out once, and the retry loop below repeats only the wait for a
            // reply.
            localSocket.send(packetToSend);

            InetSocketAddress addressFromBindingResponse = null;
            for (int retry = 0; retry < MAX_RETRY_COUNT; retry++) {
                boolean responseReceived = false;
                try {
                    // A timeout or other I/O error on this receive is swallowed and uses up one
                    // attempt, and so does a reply that fails to parse.
                    localSocket.receive(receivedPacket);
                    responseReceived = true;
                } catch (java.net.SocketTimeoutException e) {
                } catch (IOException e) {
                } // Did the transmission over udp fail?

                if (responseReceived) {
                    try {
                        //Parse response from STUN server
                        addressFromBindingResponse = parseResponse(receivedPacket, messageHeader.getTransactionID());
                    } catch (Exception e) {
                    }
                }

                if (addressFromBindingResponse != null) {
                    break;
                }
            } // end retry for loop

            if (addressFromBindingResponse == null) {
                // After three attempts without a usable reply, failure is reported as a
                // SocketTimeoutException.
                throw new SocketTimeoutException();
            }

            return addressFromBindingResponse;
        } finally {
            // Restores the caller's timeout on every exit path, including the exception above.
            localSocket.setSoTimeout(originalTimeout);
        }
    }
}
