/*
 * Reply to the user lookup request. The boxed status stays null if the reply lacks it.
 */
package com.obnenor.dialock;

public class JsonElemResultSubGet {
    Boolean status;
    SubscriberGet[] result;
}
