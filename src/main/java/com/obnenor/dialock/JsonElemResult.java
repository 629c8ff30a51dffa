/*
 * Reply to the phone-book upload and update requests: a status and the matching subscribers.
 */
package com.obnenor.dialock;

public class JsonElemResult {

    Boolean status;
    Subscriber[] result;

}
