/*
 * Thrown by Stun when no STUN server returned a mapped address; it carries no message.
 */
package com.obnenor.dialock;

public class StunException extends Exception {

    public StunException() {
    }

}
