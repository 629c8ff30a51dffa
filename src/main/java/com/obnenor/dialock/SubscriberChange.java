package com.obnenor.dialock;

public class SubscriberChange   //for post update sub from settings
{
    public  String phone;
    public  boolean is_open; //- исеем в виду что к вам подключиться могут ( они не в черном списке )
    public  String local_ip;
    public  String local_port;
    public  String global_ip;
    public  String global_port;
    public  int    appVersion;  //версия билда приложения
    public  String id; // id -для задания динамиеского правила на поиск

    @Override
    public String toString() {
        // For logs only. Starts with id, then the same fields as Subscriber; a null field prints
        // as "null".
        return "subscriber _id:" + id +  "sub-r ph=" + phone+ " loc=" + local_ip+":" + local_port+
                " glb=" + global_ip+":" + global_port+ " open:" + is_open+ "appVers:"+appVersion;

    }
}
