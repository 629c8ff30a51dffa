/*
 * Reply to the proxy summon request. Both fields start empty, so a missing key leaves "" rather
 * than null.
 */
package com.obnenor.dialock;

public class JsonElemSummonResponse {
    public String status = "";
    public String port = "";
}
