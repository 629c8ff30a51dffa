package com.obnenor.dialock;

public class  SubOnline       //for send answer  "acceptedOnline" from server - campare global or local address
{
    public  String  uuid;
    public  int  ping_count; // indentificator  for sender
    public String valid_Port;    //address
    /**
     * The address the peer answered on, kept as strings.
     */
    public String valid_IP;
}
