package com.obnenor.dialock;

public class SubscriberGet { //при загрузке при старте приложения

    public  String phone;
    public   boolean is_open; //- исеем в виду что к вам подключиться могут ( они не в черном списке )
    public   String local_ip;
    public   String local_port;
    public   String global_ip;
    public  String global_port;
    public String _id;  //server bd
    public  int    appVersion;  //версия билда приложения

    @Override
    public String toString() {
        // For logs only. Starts with _id, then the same fields as Subscriber; a null prints as
        // "null".
        return "subscriber _id:" + _id +  "sub-r ph=" + phone+ " loc=" + local_ip+":" + local_port+
                " glb=" + global_ip+":" + global_port+ " open:" + is_open+ "appVers:"+appVersion;

    }
}
